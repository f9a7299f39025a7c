/*
 * Shows a subscription offer for one subscription id taken from the launching intent: it lists
 * that id's features, asks Play Billing for its price and lets the user buy it. onCreate fills the
 * region tables in the companion, adds the feature rows, then starts queryBilling. When the
 * details arrive, the first feature row's title becomes either a subscribed header or a price
 * header. Buying uses the stored skuDetails; onPurchasesUpdated acknowledges the purchase and
 * calls savePurchases, which rewrites the per-subscription flags and the app license flag through
 * the shared LicenseStore editor. savePurchases can also reopen this screen for the app-wide
 * subscription when the app turns out to be unlicensed.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import logging.Logger
import prefs.LicenseStore
import app.trail.Country
import app.trail.MapUtils
import app.trail.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Acts as its own PurchasesUpdatedListener, so purchase results from launchBillingFlow come back
 * to onPurchasesUpdated. It also acts as the acknowledge listener for the acknowledgePurchase
 * calls made there.
 */
class SubscrSimpleActivity : Activity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    companion object {
        private val TAG = "SubscrSimpleActivity"
        private val REQUEST_CODE = 10002
        val waTenementsSku = "wa_tenements"
        val goldVicSku = "goldvic"
        val goldNswSku = "goldnsw"
        val goldQldSku = "goldqld"
        val professionalSku = "professional"
        val ausGeoSku = "aus_geo_talking_maps"
        val introPromoSku = "intro_promo_2017"
        val canadianAppSku = "canadianapp"

        /**
         * Companion state shared by every instance and by callers of savePurchases. Keys are
         * subscription ids and values are display titles; an id that is present here is treated as
         * an add-on in onSkuDetailsResponse rather than as the app-wide subscription.
         */
        var skuTitles: Map<String, String> = emptyMap()
        /**
         * Maps layer names to the subscription ids listed for them, e.g. "VIC gold" to goldvic.
         * Like skuTitles, it stays empty until initSkus runs.
         */
        var skuGroups: Map<String, List<String>> = emptyMap()
        /**
         * Ids whose stored flags savePurchases resets to false before it marks the ones currently
         * purchased; initSkus also uses it as its "already initialised" marker.
         */
        var skuList: List<String> = emptyList()

        /////////////////////////////////////////////////////////////////////////////////////////
        fun initSkus() {
            // Runs only once per process: after the first call skuList is non-empty, so a later
            // change of MainActivity.region does not rebuild the tables. Any region other than
            // australia gets the Canadian tables.
            if (skuList.isEmpty()) {
                if (MainActivity.region == Country.australia) {
                    skuTitles = mapOf(
                        waTenementsSku to "WA prospector",
                        goldVicSku to "VIC gold",
                        goldNswSku to "NSW gold",
                        goldQldSku to "QLD gold"
                    )

                    skuGroups = mapOf(
                        "WA current tenements" to listOf(waTenementsSku),
                        "WA graticular blocks" to listOf(waTenementsSku),
                        "WA gold deposits" to listOf(waTenementsSku),
                        "WA minexpl holes" to listOf(waTenementsSku),
                        "Display selected WA leases" to listOf(waTenementsSku),
                        "WA albany topo" to listOf(waTenementsSku),
                        "WA broome topo" to listOf(waTenementsSku),
                        "WA brunswickbay topo" to listOf(waTenementsSku),
                        "WA carnarvon topo" to listOf(waTenementsSku),
                        "WA darwin topo" to listOf(waTenementsSku),
                        "WA esperance topo" to listOf(waTenementsSku),
                        "WA hallscreek topo" to listOf(waTenementsSku),
                        "WA hamersleyrange topo" to listOf(waTenementsSku),
                        "WA kalgoorlie topo" to listOf(waTenementsSku),
                        "WA lakemackay topo" to listOf(waTenementsSku),
                        "WA meekatharra topo" to listOf(waTenementsSku),
                        "WA nullarborplain topo" to listOf(waTenementsSku),
                        "WA oakoverriver topo" to listOf(waTenementsSku),
                        "WA perth topo" to listOf(waTenementsSku),
                        "WA petermannranges topo" to listOf(waTenementsSku),
                        "WA wiluna topo" to listOf(waTenementsSku),
                        "VIC gold" to listOf(goldVicSku),
                        "NSW gold" to listOf(goldNswSku),
                        "QLD gold" to listOf(goldQldSku)
                    )

                    // ausGeoSku and introPromoSku are left out here and out of skuTitles:
                    // savePurchases turns them into the app-wide license flag instead of per-id
                    // flags.
                    skuList = listOf(waTenementsSku, goldVicSku, goldNswSku, goldQldSku)
                } else {   //- Canada
                    skuTitles = mapOf(professionalSku to "Professional")

                    skuGroups = mapOf(
                        "ON gold" to listOf(professionalSku),
                        "ON drillholes" to listOf(professionalSku),
                        "ON mining claims" to listOf(professionalSku)
                    )
                    skuList = listOf(professionalSku)
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        fun saveLicenseState(
            licensed: Boolean,
            editor: LicenseStore.PreferenceEditor?,
            activity: android.app.Activity
        ) {
            // MainActivity.licenceCheckNeeded receives the same value that is stored under the
            // license key.
            MainActivity.licenceCheckNeeded = licensed

            // Requires a non-null editor; a null editor throws here. The key comes from the
            // licenseKey string resource, and onSkuDetailsResponse reads the same key.
            editor!!.putBoolean(activity.getString(R.string.licenseKey), licensed)
            editor.apply()
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        fun savePurchases(
            client: BillingClient?,
            editor: LicenseStore.PreferenceEditor?,
            relaunch: Boolean,
            activity: Activity
        ) {
            // Stays null if there is no client, if queryPurchases returns nothing or if the
            // purchases list is null; in those cases no flag is written and no relaunch happens.
            var licensed: Boolean? = null
            val purchasedSubscriptionResult =
                if (client == null) null else client.queryPurchases("subs")

            if (purchasedSubscriptionResult != null) {
                val purchases = purchasedSubscriptionResult.purchasesList
                if (purchases != null) {
                    // Once a list exists, the result defaults to unlicensed, so an empty list
                    // means "definitely not licensed".
                    licensed = false //- Assume false for the moment

                    // Every known add-on is cleared first, so a subscription that has lapsed since
                    // the last save ends up false; only purchases present in the list turn flags
                    // back on.
                    for (sku in skuList) {  //- Mark all as false for the moment
                        editor!!.putBoolean(sku, false)
                    }
                    editor!!.apply()

                    // Example, Australia, with purchases [aus_geo_talking_maps PURCHASED, goldvic
                    // PURCHASED]: licensed becomes true, goldvic is set true and wa_tenements,
                    // goldnsw and goldqld stay false.
                    if (purchases.size > 0) {
                        for (purchase in purchases) {
                            Logger.debug(purchase.originalJson)
                            val state = purchase.purchaseState
                            Logger.debug("(savePurchasedSubscr) " + purchase.sku + " subscription state=" + state)

                            // Purchase.PurchaseState.PURCHASED is 1; a purchase in any other
                            // state, such as pending, is skipped and its flag stays false.
                            if (state == 1) { // Valid/quality subscription
                                if (MainActivity.region === Country.australia && (purchase.sku == ausGeoSku || purchase.sku == introPromoSku)
                                ) {
                                    licensed = true //- licensed for Australia
                                } else if (MainActivity.region === Country.canada && purchase.sku == canadianAppSku
                                ) {
                                    licensed = true //- licensed for Canada
                                } else {
                                    // Reached by any purchased id that is not the current region's
                                    // app-wide id. For example, in Canada an aus_geo_talking_maps
                                    // purchase is stored as its own flag and leaves licensed
                                    // false.
                                    editor.putBoolean(purchase.sku, true)
                                }
                            }
                        }
                        editor.apply()
                    } else {
                        Logger.debug("(savePurchasedSubscr) No subscriptions purchased")
                    }  //- (purchases.size() > 0) {
                } else  //- (purchases == null) {
                {
                    Logger.debug("(savePurchasedSubscr) NULL list of purchases")
                }
            }  //- (purchasedSubscriptionResult != null) {


            // An unknown result (null) leaves the stored license state untouched, so a failed
            // query does not revoke a license.
            if (licensed != null) {
                if (licensed) {
                    Logger.debug("(savePurchasedSubscr) App definitely licensed")
                    saveLicenseState(licensed, editor, activity)
                } else  //- (licensed)
                {
                    Logger.debug("(savePurchasedSubscr) App definitely NOT licensed")
                    saveLicenseState(licensed, editor, activity)

                    // Only callers that pass relaunch=true reopen the offer; onPurchasesUpdated
                    // passes false, so the screen the user is on is not stacked again.
                    if (relaunch) {
                        val app = activity.applicationContext
                        if (client != null) {
                            // The caller's client is ended before the new screen is started,
                            // because that screen builds its own client in queryBilling.
                            client.endConnection()
                        }

                        val nextActivity = Intent(app!!, SubscrSimpleActivity::class.java)

                        // The relaunched screen always offers the region's app-wide subscription,
                        // never an add-on.
                        val skuText =
                            if (MainActivity.region === Country.australia
                            ) SubscrSimpleActivity.ausGeoSku else SubscrSimpleActivity.canadianAppSku
                        nextActivity.putExtra("sku", skuText)

                        // Required because the activity is started from the application context
                        // rather than from an Activity.
                        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        app.startActivity(nextActivity)
                    }
                }
            }
        }
    }


    /**
     * Set from the "sku" intent extra in onCreate. It selects the feature rows, the single id
     * queried in queryBilling and the purchases acknowledged in onPurchasesUpdated.
     */
    var sku: String = ""
    private var container: LinearLayout? = null
    /**
     * Index of the next feature row to fill. It relies on featureContainer starting empty, so that
     * the nth inflated row is child n.
     */
    private var rowIndex = 0
    /**
     * Null until onSkuDetailsResponse delivers a non-empty list; if it never does, purchase()
     * shows the alert instead of launching the billing flow.
     */
    var skuDetails: SkuDetails? = null



    /**
     * Called from onSubscribe. The result of the billing flow arrives later through
     * onPurchasesUpdated, not through a return value.
     */
    private fun purchase() {
        if (skuDetails == null) {
            showAlert("Details for this subscription could not be retrieved from the Play Store. Check that you are connected to the internet, re-start the app, and try again.")
        } else {
            //----- LAUNCH the purchase flow
            Logger.debug("(Subscribe:" + sku + ") skuDetails=" + skuDetails!!)

            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()

            // billingClient was built in queryBilling during onCreate, so it exists once the
            // screen is shown.
            billingClient!!.launchBillingFlow(this, purchaseParams)
        }
    }

    //////////////////////////////////////////////////////////////////
    private fun setHeaderText(text:String) {
        // Child 0 is the first row that addFeatures adds (the trial terms row, whose title is
        // empty), so the status header replaces that empty title. This only works because onCreate
        // calls addFeatures before queryBilling.
        val featureRow: LinearLayout = container!!.getChildAt(0) as LinearLayout

        val titleView = featureRow.findViewById<TextView>(R.id.featureTitle)
        titleView.setTypeface(MainActivity.boldFont)
        titleView.text = text
    }


    //////////////////////////////////////////////////////////////////
    private fun addFeatureRow(title: String, detail: String) {
        //- create the feature row UI
        layoutInflater.inflate(R.layout.featureRow, container, true)
        // inflate with attachToRoot=true appends the new row to the container, and the row is then
        // fetched by its position rather than from the inflate result.
        val featureRow: LinearLayout = container!!.getChildAt(rowIndex) as LinearLayout

        val titleView = featureRow.findViewById<TextView>(R.id.featureTitle)
        titleView.setTypeface(MainActivity.boldFont)
        titleView.text = title

        val detailView = featureRow.findViewById<TextView>(R.id.featureDetail)
        detailView.setTypeface(MainActivity.mediumFont)
        detailView.text = detail

        // Moving on here keeps the next inflated row paired with the next index.
        ++rowIndex
    }

    /**
     * The calls to it in addFeatures therefore leave the rows unchanged.
     */
    private fun trackEvent(eventName: String) {
        // Intentionally does nothing
    }

    /**
     * Rows are added in a fixed order: trial terms (row 0, later the header), "What do you get?",
     * the rows for the current region and sku, then the multi-device row. A sku that matches no
     * branch, or matches only the other region's branch, gets just those three common rows.
     */
    private fun addFeatures() {
        addFeatureRow("", "Trial terms: If you cancel the subscription any time during the trial period, NO CHARGE IS MADE.\n" +
                "If you cancel the subscription AFTER the trial is finished there is no refund, but you are able to use the app for the remainder of the subscription period.")

        addFeatureRow("", "What do you get? ..")
        
        // Canada has two offers: canadianAppSku adds eight rows and professionalSku adds an
        // "Ontario:" heading plus three map rows.
        if (MainActivity.region === Country.canada) {
            if (sku == canadianAppSku) {
                addFeatureRow(
                    "Off-line interactive geology and resource maps",
                    "All maps are downloaded to your phone while in your office/home so that NO INTERNET IS REQUIRED IN THE FIELD. The downloaded maps are interactive, that is, when you tap on the geology or resouce a pop-up shows brief details about it, and then by tapping the pop-up full details are shown."
                )

                addFeatureRow("Color aero-magnetics imagery", "Ontario-wide image, and higher-resolution images based on the 'super-grid' datasets.")
                addFeatureRow("Andandoned mines map", "Interactive map showing various features of mines - eg. mine shafts, drives.")
                addFeatureRow("Record your trails and mark locations", "With a single tap, enable the recording of your path as you travel. Mark locations on the map and record notes. This data can be exported to Google Earth, QGIS or your proprietary GIS system. All of your data is abolutely PRIVATE.")
                addFeatureRow("Spoken geology as you drive", "With a single tap, enable the app to speak the geology each time you cross a boundary as you drive.")
                addFeatureRow("Overlays", "Place any downloaded map over any other map.  Adjust the trasparency of the map that is on top.")
                addFeatureRow("Import trails and locations from Google Earth", "Use Google Earth satellite imagery to determine the route to get a target location.  Export this data from Google Earth and import into the phone app.")
                addFeatureRow("Import data from other sources", "Use QGIS to convert any vector (ie. raw) map data to a geojson file and import into the app. Also use QGIS to convert any raster map or image to an mbtiles file and import into the app.")
            } else if (sku == professionalSku) {
                addFeatureRow("Ontario:", "")
                addFeatureRow("Map of identified gold resource locations", "Interactive color-coded, symbolized map of locations where gold has been detected or mined.")
                addFeatureRow("Drill holes map", "Interactive color-coded, symbolized map of drill hole locations.")
                addFeatureRow("Mining claims map", "Interactive map showing mining tenure, claims, alienation areas and mining divisions. This is UPDATED daily (at noon), but use the internet-based MLAS system for up-to-the-minute data.")
            }
        }

        // Australia: ausGeoSku adds the app-wide feature list, and each add-on sku adds only its
        // own rows.
        if (MainActivity.region === Country.australia) {
            if (sku == ausGeoSku) {
                addFeatureRow(
                    "Off-line interactive geology maps",
                    "All maps are downloaded to your phone while in your office/home so that NO INTERNET IS REQUIRED IN THE FIELD. The downloaded maps are interactive, that is, when you tap on the geology map a pop-up shows brief details about the underlying rock unit, and then by tapping the pop-up, full details about the rock unit are shown."
                )

                trackEvent("android_download")

                addFeatureRow(
                    "Simplified geology maps for all of Australia",
                    "Interactive 1:1 million geology maps include terrain (showing the structure of the geology), roads, rivers, towns, geographic places, bush-walking tracks, national parks, forestry, indigenous reserves"
                )

                trackEvent("android_simple")

                addFeatureRow(
                    "Detailed geology maps for most of Australia",
                    "Interactive detailed geology maps for all states except NT. Includes terrain, roads, rivers, towns, geographic places, bush-walking tracks. WA-1:500K, SA-1:100K, QLD-1:100K/1:250K, NSW-1:10K-1:250K, VIC-1:50/1:250K, TAS-1:25K/1:250K"
                )

                trackEvent("android_detailed1")
                trackEvent("android_detailed2")

                addFeatureRow(
                    "Resources overlays for all of Australia",
                    "Depending on the state, this includes locations for metals, minerals, gems, building stone, quarries.  The points are colour-coded to indicate the category of the resource."
                )

                trackEvent("android_resources1")
                trackEvent("android_resources2")

                addFeatureRow(
                    "Coloured and shaded aero-magnetics imagery ",
                    "Download colour-coded aero-magnetic images for each of the states, and overlay these as transparencies above geology maps. The transparency value is fully adjustable via a slider near the bottom of the screen."
                )

                trackEvent("android_overlay1")
                trackEvent("android_overlay2")

                addFeatureRow(
                    "Listen carefully ..",
                    "Australian Geology Travel Maps will tell you when the geology changes as you drive or walk. This very effectively familiarises you with the geology at a new location as you drive or walk around. We strongly suggest that you try this out in the field during your trial."
                )

                trackEvent("android_talking")

                addFeatureRow(
                    "Record your trails and locations",
                    "You can record your own trail using the GPS of your phone, and enter notes for specific locations (no mobile reception required). This data can be exported and viewed in Google Earth or your GIS."
                )

                trackEvent("android_trail")

                addFeatureRow(
                    "Import your own maps",
                    "You can import any MBTiles map, for example created with Tilemill or Maptiler. See the User Guide for details."
                )

                trackEvent("android_import1")
                trackEvent("android_import2")
            } else if (sku == waTenementsSku) {
                addFeatureRow(
                    "Live & pending tenements for WA - updated daily",
                    "Essential data for prospectors in Western Australia because it is illegal to prospect in LIVE tenements without the tenement holder's permission. Heavy fines apply. Live tenements are GREEN, pending are BLUE, the same as the TENGRAPH system. This downloadable map is regenerated daily, immediately following daily DMIRS updates. Of course, you need to re-download this map whenever you need the latest data on your phone."
                )
                addFeatureRow(
                    "ALWAYS know if you are on a LIVE tenement",
                    "Tap on a tenement to show detailed information about it. When there are overlapping tenements, the LIVE tenements are always on top, so if there are ANY live tenements covering a location, the popup will display '[LIVE]' when you tap on the location."
                )
                addFeatureRow(
                    "WA gold deposits - interactive - updated monthly",
                    "Operating, proposed and old gold mines, prospects, occurrences, etc."
                )
                addFeatureRow(
                    "WA mineral exploration holes - interactive",
                    "Over 2 million historical mineral exploration drill holes."
                )
                addFeatureRow(
                    "Display your list of WA live/pending tenements",
                    "Within the app menu, choose 'Display selected WA leases' and specify which tenements you wish to be displayed in a new data layer."
                )
                addFeatureRow("WA 1:250k topographic maps", "Download mosaics of 1:250K topgraphic maps.")
                addFeatureRow(
                    "Graticular blocks for WA",
                    "Use the WA graticular blocks as an overlay to 1) determine which blocks to specify in your 40E permit application and 2) to ensure that you are within your 40E permit area when you are in the field. This map also shows 1:250k and 1:100k map sheet areas with names."
                )
            } else if (sku == goldQldSku) {
                addFeatureRow(
                    "Interactive map of Queensland gold locations, with mining tenements - updated monthly",
                    "Symbols/colours distinguish operating mines, old mines, active prospects, alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            } else if (sku == goldNswSku) {
                addFeatureRow(
                    "Interactive map of NSW gold locations, with tenements - updated monthly",
                    "Symbols/colours distinguish operating mines, alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            } else if (sku == goldVicSku) {
                addFeatureRow(
                    "Interactive map of Victoria gold locations, with tenements - updated monthly",
                    "Symbols/colours distinguish alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            }
        }

        // The trailing newline in the detail leaves an empty line below the last row.
        addFeatureRow(
            "One license covers all your Android devices",
            "With the one subscription, you can view this data on your Android tablet, in addition to your phone. The larger viewing area of the tablet is useful when having a general look-around.\n"
        )
    }


    //==================
    private var prefs: LicenseStore? = null
    private var prefsEditor: LicenseStore.PreferenceEditor? = null
    private var billingClient: BillingClient? = null
    /**
     * Queries details for exactly one id, the current sku, as type "subs". The response updates
     * the header and stores skuDetails, so it has to run after addFeatures has created row 0.
     */
    private fun queryBilling() {
        val skuList = ArrayList<String>()
        skuList.add(sku)
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        skuDetailsParamsBuilder.setSkusList(skuList).setType("subs")

        Logger.debug(
            "skuList=%s",
            skuList.toString()
        )


        //===========================
        // Start setting up for query of subscription details from Play Store
        Logger.debug("(QuerySubscr:" + sku + ") Building BillingClient")
        // This activity is passed as the purchases listener, so launchBillingFlow results come
        // back to onPurchasesUpdated on this instance.
        billingClient =
            BillingClient.newBuilder(this).setListener(this) //- for onPurchasesUpdated but you need to handle the purchase response.

                .enablePendingPurchases()
                .build()

        // Connection is asynchronous, so everything that depends on it happens inside the
        // callbacks below.
        Logger.debug("(QuerySubscr:" + sku + ") starting connection to billing")
        //-------------- Functions embedded in this callback
        billingClient!!.startConnection(object : BillingClientStateListener {
            // Nothing reconnects here. If the connection drops before details arrive, skuDetails
            // stays null and purchase() shows the alert.
            override fun onBillingServiceDisconnected() {
                Logger.debug("(QuerySubscr:" + sku + ") onBillingServiceDisconnected()")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.debug("(QuerySubscr:" + sku + ") onBillingSetupFinished()")

                // A response code of 0 is BillingResponseCode.OK. The null check also covers the
                // case where the client reference has been cleared.
                if (billingResult.responseCode == 0 && billingClient != null) {
                    Logger.debug("(QuerySubscr:" + sku + ") Query SKU Details")

                    billingClient!!.querySkuDetailsAsync(
                        skuDetailsParamsBuilder.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                billingResult: BillingResult,
                                skuDetailsList: List<SkuDetails>?
                            ) {
                                Logger.debug("(QuerySubscr:" + sku + ") result=" + billingResult.debugMessage + ", details=" + skuDetailsList)

                                // With a null or empty list only a log line is written: the header
                                // keeps the empty row-0 title and skuDetails stays null.
                                if (skuDetailsList != null && skuDetailsList.size > 0) {
                                    skuDetails = skuDetailsList[0] //- only one if querying for only one sub

                                    val subTitle: String
                                    val hasSub: Boolean
                                    // An add-on reads its own flag and its title; any other id
                                    // reads the app-wide license flag under the title "App". Both
                                    // reads default to true when nothing is stored. Example: sku
                                    // goldqld gives "QLD gold" and the goldqld flag, while
                                    // aus_geo_talking_maps gives "App" and the licenseKey flag.
                                    if (skuTitles.containsKey(sku)) {
                                        hasSub = prefs!!.getBoolean(sku, true)
                                        subTitle = skuTitles[sku]!!
                                    } else {
                                        hasSub = prefs!!.getBoolean(getString(R.string.licenseKey), true)
                                        subTitle = "App"
                                    }
                                    Logger.debug("User " + (if (hasSub) "HAS " else "DOES NOT HAVE ") + subTitle + " subscription.")

                                    val titleView =
                                        findViewById<TextView>(R.id.statusTitle)
                                    val detailView =
                                        findViewById<TextView>(R.id.statusDetail)

                                    // Subscribed: the header is the txt_subscribed format filled
                                    // with the title, and statusDetail is hidden but still takes
                                    // up its space. Not subscribed: the header shows the price
                                    // from skuDetails and statusDetail is shown.
                                    if (hasSub) {
                                        val headerText =
                                            String.format(getString(R.string.txt_subscribed), subTitle)
                                        setHeaderText(headerText)

                                        detailView.visibility = View.INVISIBLE
                                    } else {
                                        val priceText = skuDetails!!.price
                                        var titleText: String
                                        // The wording depends on the title: "App" gets the
                                        // app-wide message, and any add-on gets "Buy the 'QLD
                                        // gold' subscription…" followed by its yearly price.
                                        if (subTitle == "App") {
                                            titleText =
                                                "You require the 'App' subscription (1-week free trial) to trial/run the app." + String.format(
                                                    "\n%s/year, billed annually", priceText
                                                )
                                        } else {
                                            titleText = String.format(
                                                "Buy the '%s' subscription. (1-week free trial)\n%s/year, billed annually",
                                                subTitle, priceText
                                            )
                                        }

                                        setHeaderText(titleText)

                                        detailView.visibility = View.VISIBLE
                                    }

                                    // statusTitle is shown in both cases; the header text itself
                                    // goes into feature row 0, not into this view.
                                    titleView.visibility = View.VISIBLE
                                    Logger.debug("(QuerySubscr:" + sku + ") Status of license updated in title.")
                                } else {
                                    Logger.debug("(QuerySubscr:" + sku + ") Could not get the subscr details")
                                }
                            }
                        })
                } else {
                    Logger.debug("(QuerySubscr:" + sku + ") Problem connecting to billing LOCAL CACHE: " + billingResult.debugMessage)
                }
            }
        })
    }

    /**
     * Only logs the response code; acknowledgement failures are not retried or stored.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Logger.debug("(onPurchasesUpdated) Purchase acknowledged - code=" + billingResult.responseCode)
    }

    /**
     * Purchases that arrive with a response code of 0 are acknowledged, since Play Billing refunds
     * purchases that stay unacknowledged for three days. Then savePurchases re-queries and
     * rewrites every flag.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == 0 && list != null) {
            for (purchase in list) {
                // Only the purchase of the subscription offered on this screen is acknowledged,
                // and only once payment is complete (PURCHASED = 1). Pending purchases and ones
                // already acknowledged are skipped.
                if (purchase.sku == sku //- sku being 'subscribed' (eg aus geo maps)
                    && purchase.purchaseState == 1 // 1 means payment received - PURCHASED = 1
                    && !purchase.isAcknowledged
                )
                {
                    Logger.debug("(onPurchasesUpdated) Acknowledging the purchase")
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                    if (billingClient != null) {
                        // Acknowledgement is asynchronous, so savePurchases below runs before
                        // onAcknowledgePurchaseResponse reports back.
                        billingClient!!.acknowledgePurchase(params, this@SubscrSimpleActivity)
                    }
                }
            }

            Logger.debug("(onPurchasesUpdated) Registering all purchases")
            // relaunch=false, so a purchase made on this screen updates the stored flags without
            // reopening the offer.
            savePurchases(billingClient, prefsEditor, false, this)
        } else {
            // Other response codes, including a cancelled purchase flow, are ignored
            billingResult.responseCode
        }
    }

    /**
     * The order matters: featureContainer is found before addFeatures uses it, initSkus fills
     * skuTitles before the details response reads it, and prefs exists before that response calls
     * getBoolean. The "sku" intent extra is required, because its absence throws at the !! when
     * sku is assigned.
     */
    override fun onCreate(instanceState: Bundle?) {
        Logger.debug("onCreate()")

        super.onCreate(instanceState)

        setContentView(R.layout.subscrSimple)

        container = findViewById<View>(R.id.featureContainer) as LinearLayout

        initSkus()

        prefs = LicenseStore(applicationContext, "PREFS_PASSWORD_PLACEHOLDER")

        // This single editor is shared with savePurchases, which writes every flag through it and
        // calls apply() itself.
        prefsEditor = prefs!!.edit()
        prefsEditor!!.setAutoCommit(false)


        //---- assign currently-selected map
        sku = getIntent().getStringExtra("sku")!!

        // The app name heading comes from a resource looked up by name, separate from the status
        // header in row 0.
        val titleView = findViewById<TextView>(R.id.appName)
        titleView.setTypeface(MainActivity.boldFont)
        titleView.text = MapUtils.getAppString(applicationContext, "app_name")

        addFeatures()
        queryBilling()
    }

    /**
     * Each onCreate builds a new client in queryBilling, so its connection is ended here when the
     * screen goes away.
     */
    public override fun onDestroy() {
        Logger.debug("onDestroy()")

        super.onDestroy()

        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * The View parameter is the signature that layout onClick handlers need. It opens the Play
     * Store subscriptions page, so subscriptions are managed outside the app.
     */
    fun onManageSub(view: View) {
        Logger.debug("onManageSub()")

        val browserIntent =
            Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions"
                )
            )
        startActivity(browserIntent)
    }

    /**
     * Layout click handler for the subscribe button; purchase() decides between the alert and the
     * billing flow.
     */
    fun onSubscribe(view: View) {
        Logger.debug("onSubscribe()")
        purchase()
    }

    /**
     * Used by purchase() when no subscription details have been retrieved.
     */
    fun showAlert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // OK closes the dialog and nothing else is done.
        builder.setNeutralButton("OK", null) //- null listener means simply dismiss
        Logger.info("Showing alert dialog: $message")
        builder.create().show()
    }
}
