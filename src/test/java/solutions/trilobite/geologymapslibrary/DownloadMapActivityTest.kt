/*
 * Robolectric tests of DownloadMapActivity opened with map and geojson links. The activity
 * enqueues a DownloadManager request, and the tests move that request's shadow through progress
 * and success. They then check the progress texts, where the file ends up, what is remembered as
 * the last map, the SD card choice with its permission, the space check and the subscription gate
 * for paid maps. The activity keeps its state in statics that setUp resets; every built activity
 * is torn down afterwards, and a LoopbackListServer answers thumbnail and template fetches.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.trail.MapUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import prefs.LicenseStore
import solutions.trilobite.geologymapslibrary.LoopbackListServer.Companion.waitUntil
import java.io.File

/** The host has one storage volume; this adds an SD card volume as the second external files dir. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class SdCardVolumeShadow : ShadowContextImpl() {
    /**
     * Keeps the phone directory first and adds a second one on the same path with /external-files/
     * swapped for /sdcard/, creating it at once; a path without that segment would give the same
     * directory twice.
     */
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> {
        val phone = getExternalFilesDir(type)
        return arrayOf(phone, File(phone.path.replace("/external-files/", "/sdcard/")).apply { mkdirs() })
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadMapActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(DownloadManager::class.java)
    /**
     * Where complete() writes a finished download, looked up again on each use.
     */
    private val downloaded get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "download.mbtiles")
    /**
     * Every activity built by start, so tearDown can pause, stop and destroy each one.
     */
    private val controllers = ArrayList<ActivityController<DownloadMapActivity>>()
    private var server: LoopbackListServer? = null

    @Before
    fun setUp() {
        TestSupport.reset()
        // MediaInfo(1, 0) gives any source a 1 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1, 0) } // the notification sound
        // These statics outlive an activity and would carry one test's download state into the
        // next.
        for ((field, value) in listOf("downloadId" to -1L, "mapName" to null, "downloadSucceeded" to false,
                "downloadUrl" to null, "thumbnailUrl" to null, "needsMove" to false, "defaultMapDir" to null,
                "mapDir" to null, "firstRun" to true))
            TestSupport.setStatic(DownloadMapActivity::class.java, field, value)
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        server?.close()
    }

    /** Opens a map link as the browser does, or with the extras a downloads-list row adds. */
    private fun start(url: String, fromList: Boolean = false): DownloadMapActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, DownloadMapActivity::class.java)
        // Only list rows add these extras; the thumbnail points at the loopback server's tile
        // image.
        if (fromList) intent.putExtra("thumbnail", "http://localhost:8765/t.png").putExtra(DownloadMapActivity.EXTRA_FROM_DOWNLOADS, true)
        return Robolectric.buildActivity(DownloadMapActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    /**
     * Looks up the request by the downloadId the activity stored, so it only works after start.
     */
    private fun request() = shadowOf(shadowOf(manager).getRequest(DownloadMapActivity.downloadId))

    /** What the DownloadManager host does at the end: the file in place, the download marked done. */
    private fun complete(bytes: Int) {
        downloaded.writeBytes(ByteArray(bytes))
        // The file is written before the status turns successful, so it already exists when the
        // activity sees success.
        request().apply { totalSize = bytes.toLong(); bytesSoFar = bytes.toLong(); status = DownloadManager.STATUS_SUCCESSFUL }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun waitForStatus(activity: Activity, status: String) = waitUntil { text(activity, R.id.status_text) == status }

    private fun choose(activity: Activity, position: Int) {
        val spinner = activity.findViewById<NiceSpinner>(R.id.folder_spinner)
        // A down touch comes before the selection, as with a user's pick, and idling then lets the
        // choice's handling run.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        spinner.setSelection(position)
        TestSupport.idle()
    }

    private fun lastMap() = LicenseStore(app, "").getString(app.getString(R.string.pref_last_map), null)

    @Test
    fun listRowDownloadShowsProgressMovesTheMapIntoPlaceAndRemembersIt() {
        server = LoopbackListServer(mapOf("/t.png" to TestSupport.tileImage(Color.RED, Color.BLUE)))
        TestSupport.startMain()
        val activity = start("http://localhost:8765/m/Test_map.mbtiles", fromList = true)
        assertEquals("http://localhost:8765/m/Test_map.mbtiles", request().uri.toString())

        // 300 of 600 KB is half, hence the 50 on the progress bar below.
        request().apply { totalSize = 600 * 1024L; bytesSoFar = 300 * 1024L; status = DownloadManager.STATUS_RUNNING }
        waitUntil { text(activity, R.id.progress_text) == "300 KB saved (out of 600 KB)" }
        assertEquals(50, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertEquals("Downloading…", text(activity, R.id.status_text))
        complete(600 * 1024)
        waitForStatus(activity, "Download complete.")
        // The map is moved into the maps directory under the link's file name, and the downloaded
        // file is gone.
        assertEquals(600 * 1024L, File(TestSupport.mapsDir(), "Test_map.mbtiles").length())
        assertFalse(downloaded.exists())
        waitUntil { activity.findViewById<ImageView>(R.id.thumbnail).drawable != null }

        activity.findViewById<Button>(R.id.close_button).performClick()
        assertEquals("Test_map.mbtiles", lastMap())
        assertTrue(MainActivity.spinnersNeedReload)
        // Once the screen closes, no request is left with the download manager.
        assertEquals(0, shadowOf(manager).requestCount)
        waitUntil { activity.isFinishing }
    }

    @Test
    fun geojsonLinkSavesItsTemplateAndFeatureFileButIsNotRememberedAsMap() {
        // The template sits beside the feature file on the server, at the same path with .mustache
        // instead of .geojson; both are saved with an underscore before the extension.
        server = LoopbackListServer(mapOf("/f/Faults.mustache" to "{{name}}".toByteArray()))
        val activity = start("http://localhost:8765/f/Faults.geojson")
        val template = File(TestSupport.featuresDir(), "Faults_.mustache")
        waitUntil { template.exists() && template.readText() == "{{name}}" }

        complete(2048)
        waitForStatus(activity, "Download complete.")
        assertEquals(2048L, File(TestSupport.featuresDir(), "Faults_.geojson").length())
        activity.findViewById<Button>(R.id.close_button).performClick()
        // A geojson is not remembered as the last map, though the spinners are still marked for
        // reload.
        assertEquals(null to true, lastMap() to MainActivity.spinnersNeedReload)
    }

    @Test
    fun geojsonLinkWithoutItsTemplateStillDownloads() {
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Gathers uncaught exceptions from threads without their own handler, so a background
        // crash fails the check below; finally puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // No files, so the template fetch gets a 404.
            server = LoopbackListServer(emptyMap())
            val activity = start("http://localhost:8765/f/Faults.geojson")
            complete(2048)
            waitForStatus(activity, "Download complete.")
            Thread.sleep(500) // the template fetch has long been answered
            assertEquals(listOf<Throwable>(), crashes)
            assertEquals(2048L, File(TestSupport.featuresDir(), "Faults_.geojson").length())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    @Config(shadows = [SdCardVolumeShadow::class])
    fun sdCardChoiceAsksForStorageAccessAndGetsTheMapCopiedAcrossVolumes() {
        val activity = start("http://localhost:8765/m/Test_map.mbtiles")
        // Position 1 is the SD card volume the shadow adds; without the permission the choice only
        // asks for it.
        choose(activity, 1)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the permission granted, the same choice now takes effect.
        choose(activity, 1)
        assertEquals("Map will be saved to your SD card, when the download is finished.", ShadowToast.getTextOfLatestToast())

        complete(4096)
        waitForStatus(activity, "Download complete.")
        assertEquals(4096L, File(MapUtils.getMapDirs(app)!![1], "Test_map.mbtiles").length())
        // Neither a phone copy nor the downloaded file is left behind.
        assertFalse(File(TestSupport.mapsDir(), "Test_map.mbtiles").exists() || downloaded.exists())
    }

    @Test
    fun tooLittleSpaceIsReportedAndEndsTheDownload() {
        val activity = start("http://localhost:8765/m/Big_map.mbtiles")
        // 50 shl 20 is 52,428,800 bytes.
        request().apply { totalSize = 50L shl 20; status = DownloadManager.STATUS_RUNNING }
        choose(activity, 0) // a storage choice checks the space again

        waitForStatus(activity, "Not enough space on the phone: 0 MB free, 51 MB needed.")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.close_button).visibility)
    }

    @Test
    fun paidMapWithoutItsSubscriptionLeadsToTheSubscriptionScreen() {
        // opened from a browser before the app has started
        start("http://localhost:8765/m/QLD_gold.mbtiles")
        // The app has not started, so the only intent queued is the subscription screen.
        val subscription = shadowOf(app).nextStartedActivity
        assertEquals(SubscrSimpleActivity::class.java.name to SubscrSimpleActivity.goldQldSku,
            subscription.component!!.className to subscription.getStringExtra("sku"))
        assertEquals(0, shadowOf(manager).requestCount)

        // With a goldqld purchase recorded, the same link starts no screen and enqueues one
        // request.
        BillingClient.addTestPurchase(Purchase("""{"productId":"goldqld","purchaseState":1,"purchaseToken":"t"}""", ""))
        start("http://localhost:8765/m/QLD_gold.mbtiles")
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(1, shadowOf(manager).requestCount)
    }
}
