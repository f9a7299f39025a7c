package solutions.trilobite.geologymapslibrary

import android.os.Looper
import app.trail.TeaserInfoWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun mainScreenStartsWithItsSpinnersMapAndLicenceCheck() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.findViewById<NiceSpinner>(R.id.mapSpinner).adapter is MapSpinnerAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.overlaySpinner).adapter is TransparencyAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.featureSpinner).adapter is TypeSpinnerAdapter)
        assertTrue(activity.findViewById<NiceSpinner>(R.id.menuSpinner).adapter is MenuAdapter)
        val map = MainActivity.getMap(activity)
        assertNotNull(map)
        assertTrue(map!!.infoWindowAdapter is TeaserInfoWindow)

        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()
        val subscription = started.single { it.component?.className == SubscrSimpleActivity::class.java.name }
        assertEquals(SubscrSimpleActivity.ausGeoSku, subscription.getStringExtra("sku"))
    }
}
