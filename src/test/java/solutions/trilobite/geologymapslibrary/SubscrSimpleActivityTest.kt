/*
 * Tests SubscrSimpleActivity, the subscription screen, against the test BillingClient and
 * LicenseStore. Each test starts from TestSupport.reset and the Australian region. switchRegion
 * also empties the activity's static SKU list, groups and titles, and the feature-row test changes
 * region several times within one run. The tests cover which screen an unlicensed start opens, the
 * feature rows shown for each SKU and region, and how purchases passed to onPurchasesUpdated or
 * savePurchases are written to the store. Reads pass a default opposite to the expected value, so
 * an absent key cannot satisfy an assertion.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.trail.Country
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prefs.LicenseStore

@RunWith(RobolectricTestRunner::class)
class SubscrSimpleActivityTest {
    /**
     * These are getters, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = LicenseStore(app, "")
    /**
     * The resource string is the key under which the assertions expect the app-wide licence flag
     * to be stored.
     */
    private val licence get() = app.getString(R.string.licenseKey)

    @Before
    fun setUp() {
        TestSupport.reset()
        switchRegion(Country.australia)
    }

    @After
    fun tearDown() = switchRegion(Country.australia)

    /**
     * The region and SKU statics are reset together, so a screen opened after this starts with no
     * SKUs from the previous region.
     */
    private fun switchRegion(region: Country) {
        MainActivity.region = region
        SubscrSimpleActivity.skuList = emptyList()
        SubscrSimpleActivity.skuGroups = emptyMap()
        SubscrSimpleActivity.skuTitles = emptyMap()
    }

    /**
     * Builds the screen with the SKU as its "sku" extra and runs it through setup, that is create,
     * start and resume, before returning it.
     */
    private fun open(sku: String) = Robolectric.buildActivity(SubscrSimpleActivity::class.java,
        Intent(app, SubscrSimpleActivity::class.java).putExtra("sku", sku)).setup().get()

    private fun rowTitles(activity: SubscrSimpleActivity): List<String> {
        val container = activity.findViewById<LinearLayout>(R.id.featureContainer)
        return (0 until container.childCount).map { container.getChildAt(it).findViewById<TextView>(R.id.featureTitle).text.toString() }
    }

    /**
     * The purchase JSON carries only productId, purchaseState and purchaseToken, with an empty
     * signature; addTestPurchase registers it with the test billing client so later purchase
     * queries include it.
     */
    private fun purchase(sku: String) =
        Purchase("""{"productId":"$sku","purchaseState":1,"purchaseToken":"t"}""", "").also { BillingClient.addTestPurchase(it) }

    /**
     * Maps each SKU in the current skuList to its stored flag, defaulting to true, so any SKU that
     * was never written reads true.
     */
    private fun entitlements() = SubscrSimpleActivity.skuList.associateWith { store.getBoolean(it, true) }

    @Test
    fun unlicensedStartOpensTheScreenWhoseSubscribeAlertsWithoutProductDetails() {
        // With no licence stored, starting the main screen is expected to launch exactly one
        // SubscrSimpleActivity; single fails on zero or on two.
        TestSupport.startMain()
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .single { it.component?.className == SubscrSimpleActivity::class.java.name }
        assertEquals(false, store.getBoolean(licence, true))
        assertEquals(mapOf("wa_tenements" to false, "goldvic" to false, "goldnsw" to false, "goldqld" to false), entitlements())

        // The screen is built from the exact intent the main screen sent, so it sees the same
        // extras.
        val activity = Robolectric.buildActivity(SubscrSimpleActivity::class.java, intent).setup().get()
        assertEquals("Geology Maps", activity.findViewById<TextView>(R.id.appName).text)
        assertEquals("Off-line interactive geology maps", rowTitles(activity)[2])
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.statusTitle).visibility)
        // The Subscribe button is taken as the second-to-last child of the feature container's
        // parent, so a change in that layout order breaks this lookup.
        activity.findViewById<LinearLayout>(R.id.featureContainer).let { it.parent as LinearLayout }
            .let { it.getChildAt(it.childCount - 2) as Button }.performClick()
        // The test billing client returns no product details, so the click is expected to show
        // this alert instead of a purchase flow.
        assertEquals("Details for this subscription could not be retrieved from the Play Store. Check that you are " +
            "connected to the internet, re-start the app, and try again.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun featureRowsFollowTheSkuAndRegion() {
        // Each case gives an SKU, its number of feature rows and its first feature title. A "ca:"
        // prefix selects the Canadian region and is stripped before the screen is opened.
        for ((sku, rows, first) in listOf(
            Triple("aus_geo_talking_maps", 8, "Off-line interactive geology maps"),
            Triple("wa_tenements", 7, "Live & pending tenements for WA - updated daily"),
            Triple("goldqld", 1, "Interactive map of Queensland gold locations, with mining tenements - updated monthly"),
            Triple("goldnsw", 1, "Interactive map of NSW gold locations, with tenements - updated monthly"),
            Triple("goldvic", 1, "Interactive map of Victoria gold locations, with tenements - updated monthly"),
            Triple("ca:canadianapp", 8, "Off-line interactive geology and resource maps"),
            Triple("ca:professional", 4, "Ontario:"),
            Triple("ca:aus_geo_talking_maps", 0, "One license covers all your Android devices"))) {
            switchRegion(if (sku.startsWith("ca:")) Country.canada else Country.australia)
            val titles = rowTitles(open(sku.removePrefix("ca:")))
            // Every screen is expected to show rows + 3 titles: two blank titles, the first
            // feature, and the licence line last. For "wa_tenements" that is 10 titles. For
            // "ca:aus_geo_talking_maps", with 0 rows, there are 3, and the licence line is both
            // the third and the last.
            assertEquals(sku, listOf(rows + 3, "", "", first, "One license covers all your Android devices"),
                listOf(titles.size) + titles.take(3) + titles.last())
        }
    }

    @Test
    fun purchasesMarkExactlyTheirSkuAndTheAppSkuLicensesTheApp() {
        val activity = open("goldqld")
        // A goldqld purchase should set only its own key and leave the app licence unset. The
        // later app-SKU purchase should set the licence and keep goldqld set.
        activity.onPurchasesUpdated(BillingResult(0, ""), listOf(purchase("goldqld")))
        assertEquals(mapOf("wa_tenements" to false, "goldvic" to false, "goldnsw" to false, "goldqld" to true), entitlements())
        assertEquals(false, store.getBoolean(licence, true))
        activity.onPurchasesUpdated(BillingResult(0, ""), listOf(purchase("aus_geo_talking_maps")))
        assertEquals(true, store.getBoolean(licence, false))
        assertEquals(true, store.getBoolean("goldqld", false))

        // In the second half, purchases are cleared, the region becomes Canada, and initSkus
        // rebuilds skuList. count() drains the intents started so far, so the next read sees only
        // what savePurchases starts.
        BillingClient.clearTestPurchases()
        switchRegion(Country.canada)
        SubscrSimpleActivity.initSkus()
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // With no purchase present, savePurchases is expected to leave the licence off and start a
        // screen with the "canadianapp" SKU.
        SubscrSimpleActivity.savePurchases(BillingClient.newBuilder(app).build(), store.edit(), true, activity)
        assertEquals(false to mapOf("professional" to false), store.getBoolean(licence, true) to entitlements())
        assertEquals("canadianapp", shadowOf(app).nextStartedActivity.getStringExtra("sku"))
        // The returned purchase is ignored; registering it is enough. savePurchases should then
        // set the licence and start no screen.
        purchase("canadianapp")
        SubscrSimpleActivity.savePurchases(BillingClient.newBuilder(app).build(), store.edit(), true, activity)
        assertEquals(true, store.getBoolean(licence, false))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
