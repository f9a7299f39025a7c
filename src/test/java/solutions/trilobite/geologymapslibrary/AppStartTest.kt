/*
 * Robolectric tests of app start. The main screen's four spinners get their adapters and the map
 * uses TeaserInfoWindow. A subscription screen is started with ausGeoSku, and the disclaimer's
 * answer is acted on and remembered. Each test begins with TestSupport.reset, and started intents
 * are read off the application's queue.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.trail.TeaserInfoWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Each nextStartedActivity call removes one intent from the queue, and the sequence stops at
     * the first null, so this returns, and uses up, every intent started since the last read.
     */
    private fun started(activity: MainActivity): List<Intent> =
        generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()

    @Test
    fun mainScreenStartsWithItsSpinnersMapAndLicenceCheck() {
        val activity = TestSupport.startMain()

        assertTrue(activity.findViewById<NiceSpinner>(R.id.mapSpinner).adapter is MapSpinnerAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.overlaySpinner).adapter is TransparencyAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.featureSpinner).adapter is TypeSpinnerAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.menuSpinner).adapter is MenuAdapter)
        val map = MainActivity.getMap(activity)
        assertNotNull(map)
        assertTrue(map!!.infoWindowAdapter is TeaserInfoWindow)

        val subscription = started(activity).single { it.component?.className == SubscrSimpleActivity::class.java.name }
        assertEquals(SubscrSimpleActivity.ausGeoSku, subscription.getStringExtra("sku"))
    }

    @Test
    fun disclaimerAnswerIsKeptAndDisagreeingClosesTheApp() {
        // Finds the disclaimer intent main started, builds that activity from it, checks its text,
        // then clicks the sibling button labelled button.
        fun answer(main: MainActivity, button: String) {
            val intent = started(main).single { it.component?.className == DisclaimerActivity::class.java.name }
            val disclaimer = Robolectric.buildActivity(DisclaimerActivity::class.java, intent).setup().get()
            val text = disclaimer.findViewById<TextView>(R.id.disclaimerTextView)
            assertEquals(disclaimer.getString(R.string.disclaimerText), text.text.toString())
            val column = text.parent as LinearLayout
            (0 until column.childCount).map(column::getChildAt).first { (it as? Button)?.text == button }.performClick()
            assertTrue(disclaimer.isFinishing)
            TestSupport.backToMain()
        }
        var main = TestSupport.startMain()
        answer(main, "Disagree")
        // Disagreeing closes the main screen as well as the disclaimer.
        assertTrue(main.isFinishing)

        TestSupport.reset()
        main = TestSupport.startMain()
        answer(main, "Accept")
        assertFalse(main.isFinishing)
        TestSupport.reset()
        main = TestSupport.startMain()
        // The Accept answer outlives reset, so a restarted main screen no longer starts the
        // disclaimer; Disagree was not kept, since the second run showed the disclaimer again.
        assertTrue(started(main).none { it.component?.className == DisclaimerActivity::class.java.name })
    }
}
