/*
 * Robolectric tests of the main screen's menu spinner. Items are chosen through
 * MenuAdapter.onMenuItemSelected, or once through a touch and setSelection, and started collects
 * the intents the app then launches. setUp starts a fresh MainActivity and drains the intents
 * queued by its startup, so each test sees only what its own picks started. The items depend on
 * MainActivity.region, which tearDown sets back to Australia so that a test's change does not
 * carry into later tests.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.widget.Spinner
import app.trail.Country
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuAdapterTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var menu: MenuAdapter

    @Before
    fun setUp() {
        TestSupport.reset()
        main = TestSupport.startMain()
        menu = main.findViewById<NiceSpinner>(R.id.menuSpinner).adapter as MenuAdapter
        started()
    }

    @After
    fun tearDown() {
        MainActivity.region = Country.australia
    }

    /**
     * nextStartedActivity removes intents from the queue newest first, so the list is reversed to
     * put them in the order they were started; the queue is left empty.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    private fun pick(vararg labels: String): List<Intent> {
        labels.forEach { menu.onMenuItemSelected(it) }
        return started()
    }

    /**
     * Index 0 is the heading row, so menu items start at 1.
     */
    private fun items(adapter: MenuAdapter) = (1 until adapter.count).map { adapter.getItem(it) }

    @Test
    fun pickingWebsiteInTheMenuOpensTheSiteAndTheOtherWebItemsTheirPages() {
        val spinner = main.findViewById<NiceSpinner>(R.id.menuSpinner)
        // Drives the real spinner: a touch first, then a selection offset by one for the heading
        // row.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        spinner.setSelection(items(menu).indexOf("Website") + 1)
        TestSupport.idle()
        val site = started().single()
        assertEquals(Intent.ACTION_VIEW to "http://localhost:8765/", site.action to site.dataString)
        // After acting, the spinner goes back to the heading row, so the same item can be chosen
        // again.
        assertEquals(0, spinner.selectedItemPosition)

        // Each of the other web items opens its own page under the site's root, in the order
        // picked.
        assertEquals(listOf("http://localhost:8765/extra-features/", "http://localhost:8765/contact/", "http://localhost:8765/privacy/"),
            pick("Extra features", "Contact us", "Privacy policy").map { it.dataString })
    }

    @Test
    fun itemsFollowTheRegion() {
        // The heading row shows the app version. In Canada the list drops the user guide and the
        // Australian products, and offers only the Canadian app.
        assertEquals("Menu (App ver. 1.0)", menu.getItem(0))
        assertEquals(listOf("Website", "Extra features", "Text-to-speech settings", "User guide (PDF)", "Show target line",
            "Manage subscriptions", "Subscribe", "QLD gold", "Australian geology", "Introductory offer", "NSW gold"), items(menu))
        MainActivity.region = Country.canada
        assertEquals(listOf("Website", "Extra features", "Text-to-speech settings", "Show target line",
            "Manage subscriptions", "Subscribe", "Canadian app"), items(MenuAdapter(main, Spinner(main))))
    }

    @Test
    fun webItemsOfflineOnlyShowTheOfflineToast() {
        // With no active network, each of the four web items shows the offline toast and starts
        // nothing.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        assertEquals(emptyList<Intent>(), pick("Website", "Extra features", "Contact us", "Privacy policy"))
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals("Sorry, it seems you are not connected to the internet.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ttsSettingsAreMarkedOpenedAndSubscribeItemsOpenTheScreenForTheirSkus() {
        val tts = pick("Text-to-speech settings").single()
        assertEquals("com.android.settings.TTS_SETTINGS", tts.action)
        // Opening the text-to-speech settings also sets a flag on the main screen.
        assertTrue(MainActivity.ttsSettingsOpened)

        // Each product item passes its own sku; "Subscribe" uses aus_geo_talking_maps in
        // Australia, the same sku as Australian geology, and canadianapp in Canada.
        val screens = pick("Subscribe", "NSW gold", "QLD gold", "Australian geology", "Introductory offer", "Canadian app")
        assertTrue(screens.all { it.component!!.className == SubscrSimpleActivity::class.java.name })
        assertEquals(listOf("aus_geo_talking_maps", "goldnsw", "goldqld", "aus_geo_talking_maps", "intro_promo_2017", "canadianapp"),
            screens.map { it.getStringExtra("sku") })
        MainActivity.region = Country.canada
        assertEquals("canadianapp", pick("Subscribe").single().getStringExtra("sku"))
    }

    @Test
    fun exportAsksForStorageAccessThenOpensTheGuidePdf() {
        // Without storage permission the item starts nothing and instead requests
        // WRITE_EXTERNAL_STORAGE under exportRequestCode.
        assertEquals(emptyList<Intent>(), pick("User guide (PDF)"))
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) to MainActivity.exportRequestCode, request.requestedPermissions.toList() to request.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granting the permission and replaying the result copies the bundled PDF byte for byte
        // into the external cache and opens it through the FileProvider's cache path.
        main.onRequestPermissionsResult(MainActivity.exportRequestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val guide = File(app.externalCacheDir, "user_guide.pdf")
        assertEquals(app.assets.open("user_guide.pdf").readBytes().toList(), guide.readBytes().toList())
        val pdfUri = "content://solutions.trilobite.geologymapslibrary.fileprovider/cache/user_guide.pdf"
        assertEquals(listOf(Intent.ACTION_VIEW to pdfUri), started().map { it.action to it.dataString })
        // Once the permission is held, picking the item opens the guide straight away.
        assertEquals(listOf(pdfUri), pick("User guide (PDF)").map { it.dataString })
    }
}
