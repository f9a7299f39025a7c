/*
 * Shows one item's details as HTML in a full-screen WebView, filled from the launching intent's
 * extras. In onCreate, the result is first preset to cancelled, then the extras are read. For
 * in-house maps the markup goes through filterHtmlLines before loading, and a fixed notice is
 * shown when no html extra was given. A granted permission result opens a PDF through MapUtils and
 * advances the shared location hint state.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.trail.LayoutIds
import app.trail.MapUtils
import app.trail.RequestQueueManager
import app.trail.ViewIds
import logging.Logger

class HTMLDetailsActivity : AppCompatActivity() {

    private var state: String? = null
    /**
     * Comes from the "trilobitemap" extra and is the only thing that turns on filterHtmlLines.
     */
    private var isInHouseMap: Boolean = false
    private var detailItems: MutableList<Any> = ArrayList()
    private var pendingFileName: String? = null
    private var context: Context? = null
    /**
     * Page markup from the "html" extra; filterHtmlLines rewrites it in place before it is loaded.
     */
    private var html: String? = null
    private var title: String? = null
    private var subtitle: String? = null

    /**
     * When there are at least four lines, drops the lines that end a bold heading,
     * except those that start with a horizontal rule.
     */
    fun filterHtmlLines() {
        // Splits on the exact text "<br />", so variants such as "<br>" or "<br/>" do not break
        // lines.
        var linesList = html?.split("<br />")
        if (linesList == null)
            return

        if (linesList.size < 4)
            return // nothing to do

        // The page is rebuilt from kept lines, each followed by "<br />". For example, "a<br
        // /><b>H</b><br />c<br />d" becomes "a<br />c<br />d<br />": the heading line is dropped
        // and the last line gains a trailing break.
        html = ""

        linesList.forEach {  line ->
            if (((line.endsWith("</b>", false)) || line.endsWith("</b>\n", false)) && !line.startsWith("<hr", false))
                return@forEach

            html = "$html$line<br />"
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        Logger.log("onCreate()")

        super.onCreate(savedInstanceState)

        context = applicationContext
        // Sets the shared flag before anything else, so MainActivity can see it when it resumes
        // after this screen.
        MainActivity.accessor.skipResumeRecentre = true

        // Sets the hardware volume keys to adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        supportActionBar?.hide()

        // Presets a cancelled result, so closing the screen in any way reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED, Intent())

        html = intent.getStringExtra("html")
        title = intent.getStringExtra("title")
        subtitle = intent.getStringExtra("subtitle")
        state = intent.getStringExtra("state")

        isInHouseMap = intent.getBooleanExtra("trilobitemap", false)

        setContentView(LayoutIds.activityHtmlDetails)

        val webView = findViewById<View>(ViewIds.detailsWebView) as WebView
        // This is a static WebView switch, so it turns off remote debugging for every WebView in
        // the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        val htmlToShow: String

        if (html != null) {
            if (isInHouseMap)
                filterHtmlLines()

            // html was checked non-null above, and filterHtmlLines only ever assigns it a string,
            // so the assertion holds.
            htmlToShow = html!!
        } else {
            htmlToShow = "<h3>No details available.</h3>"
        }

        // Given as data with no base URL, the page is taken as it is, '%' and '#' included.
        webView.loadDataWithBaseURL(null, htmlToShow, "text/html", "UTF-8", null)
    }

    override fun onDestroy() {
        Logger.log("onDestroy()")
        // The request queue is cancelled before it is shut down, using the instance that
        // getInstance returns for the application context.
        RequestQueueManager.getInstance(applicationContext).cancelAll()
        RequestQueueManager.getInstance(applicationContext).shutdown()

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == PERMISSION_REQUEST_CODE) {

            // Acts only when there is exactly one result and it was granted. Otherwise nothing
            // happens, and the result stays cancelled.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MapUtils.openPdf(pendingFileName!!, applicationContext, this)
                val accessor = MainActivity.accessor
                // An even hint state is moved to the next odd value, for example 4 becomes 5; an
                // odd value is left alone.
                if (accessor.locationHintState % 2 == 0)
                    accessor.locationHintState++
            }
        }

    }

    companion object {
        private const val TAG = "HTMLDetailsActivity"
        private const val DEBUG_ENABLED = true
        private const val PERMISSION_REQUEST_CODE = 3
    }
}
