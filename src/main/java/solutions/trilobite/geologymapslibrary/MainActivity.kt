/*
 * Hosts a Google map and drives everything drawn on it. onCreate loads saved trails and locations
 * from the trail database into shared companion lists, wires the spinners and the speak, record
 * and downloads buttons, starts a billing connection and GPS updates, and then asks for the map
 * asynchronously. onMapReady reopens the last base map, draws trails and locations, and installs
 * click listeners that send taps to the detail and edit screens. GPS fixes recentre the map,
 * extend any trail being recorded and, while listening, raise area alerts. Other screens set
 * companion flags such as spinnersNeedReload and pendingReload, and onResume consumes and clears
 * them.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.trail.AreaAlert
import app.trail.Country
import app.trail.FeaturePlotter
import app.trail.Location2
import app.trail.MapUtils
import app.trail.MbTilesProvider
import app.trail.TeaserInfoWindow
import app.trail.Trail
import app.trail.TrailDatabase
import app.trail.ViewIds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.data.Feature
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import prefs.LicenseStore
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The main screen: the map with its base map, overlay and feature layer spinners, the menu, the
 * speak button and the trail recorder.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener {

    /**
     * Companion fields live for the whole process, not one activity instance, so other screens can
     * read and change them directly.
     */
    companion object {
        @JvmField val accessor = this

        var trailDatabase: TrailDatabase? = null
        /**
         * The database fills trails and locations in place. Their list positions are the indexes
         * handed to the edit screen, so order matters.
         */
        var trails: MutableList<Trail> = ArrayList()
        var locations: MutableList<Location2> = ArrayList()
        /**
         * Non-null only while the record button is checked; onLocationChanged appends points to
         * it.
         */
        var currentTrail: Trail? = null
        var selectedTrail: Trail? = null
        var selectedLocation: Location2? = null
        var geoJsonLayer: GeoJsonLayer? = null
        var featurePlots: ArrayList<Any> = ArrayList()
        // title and attribute templates of the open feature file
        var titleTemplate = ""
        var attribsTemplate = ""
        var htmlContent = ""
        var pageTitle = ""
        var mapFileName = ""
        var overlayFileName = ""
        var featureFileName = ""
        var highlightMarker: Marker? = null
        var trailMarker: Marker? = null
        var locationMarkers: MutableList<Marker> = ArrayList()
        var targetLine: Polyline? = null
        /**
         * Both flags are set elsewhere and cleared by onResume once it has reloaded the spinners
         * or reopened the map.
         */
        var spinnersNeedReload = false
        var pendingReload = false
        var hasSubscription = false
        var listening = false
        var ttsSettingsOpened = false
        var skipResumeRecentre = false
        var licenceCheckNeeded = false
        /**
         * -1 is the value when nothing is stored, 0 means accepted and 1 means the user disagreed;
         * onResume acts on 0 and 1.
         */
        var disclaimerState = -1
        var locationHintState = 0
        var markerMode = 0
        var region = Country.australia

        var screenDensity = 1f
        val TRAILINDEX = 5f
        val GISINDEX = 2f
        val LOCNINDEX = 3f
        val markerHue = 30f
        val maxLabelLength = 30
        val maxDescLength = 60
        val exportRequestCode = 2
        val regularFont: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        val mediumFont: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val boldFont: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

        private const val locationRequestCode = 1
        private const val disclaimerKey = "disclaimer"
        /**
         * True from onCreate until onDestroy.
         */
        private var started = false
        private var appContext: Context? = null
        /**
         * Set in onMapReady and cleared in onDestroy, so the map helpers below return null or a
         * default before and after that span.
         */
        private var googleMap: GoogleMap? = null

        fun isStarted() = started

        fun getMap(activity: MainActivity): GoogleMap? = googleMap

        fun getAppContext(activity: Activity): Context = activity.applicationContext

        /**
         * Does nothing when no GPS fix has arrived yet or the map is not ready.
         */
        fun triggerCentreOnLocation(activity: MainActivity) {
            activity.lastFix?.let { googleMap?.moveCamera(CameraUpdateFactory.newLatLng(it)) }
        }

        /**
         * Falls back to the default zoom of 12 while no map is available.
         */
        fun getCurrentZoom(): Float = googleMap?.cameraPosition?.zoom ?: getDefaultZoom()

        fun getDefaultZoom(): Float = 12f

        fun getTightZoomValue(): Float = 15f

        /** True only when the licence store records every SKU of the region as bought. */
        fun hasFullAccess(): Boolean {
            SubscrSimpleActivity.initSkus()
            // Before onCreate has stored the application context, the answer is false.
            val ctx = appContext ?: return false
            val store = LicenseStore(ctx, "PREFS_PASSWORD_PLACEHOLDER")
            // The isNotEmpty check matters because all() on an empty list is true; without it, a
            // region with no SKUs would count as full access.
            return SubscrSimpleActivity.skuList.isNotEmpty() && SubscrSimpleActivity.skuList.all { store.getBoolean(it, false) }
        }

        fun hasFreeAccess(): Boolean = hasFullAccess()
    }

    var currentDialog: Dialog? = null
    var pendingExportPath: String? = null
    /**
     * Null until the first GPS fix arrives.
     */
    private var lastFix: LatLng? = null
    private var mapProvider: MbTilesProvider? = null
    private var overlayProvider: MbTilesProvider? = null
    private var gridLine: Polyline? = null
    private lateinit var prefs: LicenseStore
    private lateinit var prefsEditor: LicenseStore.PreferenceEditor
    private lateinit var mapView: MapView
    private lateinit var mapAdapter: MapSpinnerAdapter
    private lateinit var transparencyAdapter: TransparencyAdapter
    private lateinit var typeAdapter: TypeSpinnerAdapter
    private lateinit var messageHelper: MessageHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenDensity = resources.displayMetrics.density
        region = Country.valueOf(getString(R.string.region))
        appContext = applicationContext
        setContentView(R.layout.activity_main)
        started = true

        prefs = LicenseStore(applicationContext, "PREFS_PASSWORD_PLACEHOLDER")
        prefsEditor = prefs.edit()
        // With auto-commit off, puts are batched and take effect only at apply, which is why every
        // write below is followed by apply.
        prefsEditor.setAutoCommit(false)

        trailDatabase = TrailDatabase()
        // A return of 0 from open means success. Only then are all trails and locations loaded,
        // using the id range from 0 to Int.MAX_VALUE.
        if (trailDatabase!!.open(this, true) == 0) {
            trailDatabase!!.loadTrails(trails, 0, Int.MAX_VALUE)
            trailDatabase!!.loadLocations(locations, 0, Int.MAX_VALUE)
        }
        // Runs after the stored preferences and database are in place, and uses the same editor.
        MapUtils.renameLegacyGeologyMaps(this, prefs, prefsEditor)

        val mapSpinner = findViewById<NiceSpinner>(R.id.mapSpinner)
        mapAdapter = MapSpinnerAdapter(this, mapSpinner)
        mapSpinner.adapter = mapAdapter
        val overlaySpinner = findViewById<NiceSpinner>(R.id.overlaySpinner)
        transparencyAdapter = TransparencyAdapter(this, overlaySpinner)
        overlaySpinner.adapter = transparencyAdapter
        val featureSpinner = findViewById<NiceSpinner>(R.id.featureSpinner)
        typeAdapter = TypeSpinnerAdapter(this, featureSpinner)
        featureSpinner.adapter = typeAdapter
        val menuSpinner = findViewById<NiceSpinner>(R.id.menuSpinner)
        menuSpinner.adapter = MenuAdapter(this, menuSpinner)

        messageHelper = MessageHelper(WeakReference(this))
        val speakButton = findViewById<ImageButton>(ViewIds.speakButton)
        // Toggles spoken alerts; green shows they are on. onLocationChanged reads listening for
        // each fix.
        speakButton.setOnClickListener {
            listening = !listening
            speakButton.setBackgroundColor(if (listening) Color.GREEN else Color.LTGRAY)
        }
        // Checking the button inserts a new trail row at once under the next import id. Unchecking
        // moves the finished trail into trails so it is kept for redraws.
        findViewById<ToggleButton>(R.id.recordButton).setOnCheckedChangeListener { _, recording ->
            if (recording) {
                val trail = Trail(MapUtils.nextImportId(this))
                trailDatabase?.insertTrail(trail.trailId, trail.trailName, trail.trailDescription)
                currentTrail = trail
            } else {
                currentTrail?.let { trails.add(it) }
                currentTrail = null
            }
        }
        findViewById<Button>(R.id.downloadsButton).setOnClickListener {
            startActivity(Intent(this, DownloadsListActivity::class.java))
        }

        // The disclaimer screen opens on every start until an acceptance, stored as 0, has been
        // saved by onResume.
        disclaimerState = prefs.getInt(disclaimerKey, -1)
        if (disclaimerState != 0) {
            startActivity(Intent(this, DisclaimerActivity::class.java))
        }

        // licence check: billing's answer is written to the licence store
        SubscrSimpleActivity.initSkus()
        // The purchases listener is empty. Purchases are read only after setup succeeds, through
        // savePurchases, which receives the batched editor.
        val billingClient = BillingClient.newBuilder(this).setListener { _, _ -> }.enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Response code 0 is the billing library's OK.
                if (billingResult.responseCode == 0) {
                    SubscrSimpleActivity.savePurchases(billingClient, prefsEditor, true, this@MainActivity)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })

        // resume a download that DownloadMapActivity left unfinished
        val downloadId = prefs.getLong(getString(R.string.pref_download_id), -1L)
        // -1 means no download was saved, so nothing is resumed.
        if (downloadId != -1L) {
            DownloadMapActivity.restoreState(downloadId, prefs.getString(getString(R.string.pref_map_name), "") ?: "",
                prefs.getString(getString(R.string.pref_download_url), "") ?: "",
                prefs.getString(getString(R.string.pref_thumbnail_url), null))
            startActivity(Intent(this, DownloadMapActivity::class.java))
        }

        // GPS may deliver fixes before the map is ready; onLocationChanged guards every map access
        // with a null check.
        startGps()
        mapView = findViewById(R.id.mapView)
        // The MapView needs its lifecycle forwarded. The matching onResume, onPause and onDestroy
        // calls follow below.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setInfoWindowAdapter(TeaserInfoWindow(this))
        // An empty saved name means no map was chosen, so the default map type stays.
        val lastMap = prefs.getString(getString(R.string.pref_last_map), "") ?: ""
        if (lastMap != "") openMapFile(lastMap)
        for (trail in trails) trail.addToMap(map)
        drawLocations(map)

        // The previous highlight marker and grid line are removed first, so at most one of each is
        // shown. If there is no tile provider, or getTeaserParts gives null, the tap leaves
        // nothing on the map.
        map.setOnMapClickListener { latLng ->
            highlightMarker?.remove()
            gridLine?.remove()
            val parts = mapProvider?.getTeaserParts(latLng) ?: return@setOnMapClickListener
            // parts[0] becomes the info window title and parts[1] its snippet.
            val marker = map.addMarker(MarkerOptions().position(latLng).title(parts[0]).snippet(parts[1])
                .icon(BitmapDescriptorFactory.defaultMarker(markerHue)))
            highlightMarker = marker
            marker.showInfoWindow()
            gridLine = map.addPolyline(MapUtils.createGridPolyline(latLng))
        }
        // The new location is taken as the last entry of locations, and its marker as the last of
        // locationMarkers, right after addLocation and addToMap.
        map.setOnMapLongClickListener { latLng ->
            MapUtils.addLocation(latLng, this)
            locations.last().addToMap(map, iconFor(locations.last()))
            locationMarkers.last().showInfoWindow()
        }
        // The marker tag decides the screen. Feature markers show the shared HTML page, saved
        // locations open the editor at their list index, and the tap highlight shows the tile
        // description.
        map.setOnInfoWindowClickListener { marker ->
            val tag = marker.tag
            if (tag is GeoJsonFeature) {
                showDetails(htmlContent, pageTitle, false)
            } else if (tag is Location2) {
                selectedLocation = tag
                editTrailOrLocation(false, locations.indexOf(tag))
            } else if (marker == highlightMarker) {
                // The true flag tells the details screen the text came from the map file rather
                // than a feature.
                showDetails(mapProvider?.getDescription(marker.position), marker.title, true)
            }
        }
        // Trails open the editor at their index in trails; other features are shown like polygon
        // features.
        map.setOnPolylineClickListener { polyline ->
            val tag = polyline.tag
            if (tag is Trail) {
                selectedTrail = tag
                editTrailOrLocation(true, trails.indexOf(tag))
            } else if (tag is Feature) {
                showFeature(tag)
            }
        }
        map.setOnPolygonClickListener { polygon -> (polygon.tag as? Feature)?.let { showFeature(it) } }
    }

    /** Draws the locations afresh: the edit screen changes and deletes them. */
    private fun drawLocations(map: GoogleMap) {
        // Old markers are removed from the map before the list is cleared; otherwise redraws would
        // stack duplicate markers.
        for (marker in locationMarkers) marker.remove()
        locationMarkers.clear()
        for (location in locations) location.addToMap(map, iconFor(location))
    }

    /**
     * Looks up a drawable named "circle_" plus the lowercased label, so label "A" gives circle_a;
     * getIdentifier returns 0 when no such drawable exists. Locale.ENGLISH keeps the lowercasing
     * the same whatever the device locale.
     */
    private fun iconFor(location: Location2): Int =
        resources.getIdentifier("circle_" + location.label.lowercase(Locale.ENGLISH), "drawable", packageName)

    /**
     * showDetails is given the shared htmlContent and pageTitle as they stand after
     * showFeatureDetails returns, so these two calls must stay in this order.
     */
    private fun showFeature(feature: Feature) {
        FeaturePlotter.showFeatureDetails(feature, this)
        showDetails(htmlContent, pageTitle, false)
    }

    private fun showDetails(html: String?, title: String?, trilobiteMap: Boolean) {
        startActivity(Intent(this, HTMLDetailsActivity::class.java).putExtra("html", html)
            .putExtra("title", title).putExtra("trilobitemap", trilobiteMap))
    }

    /**
     * Only the map listeners call this, and they exist only once googleMap is set, so the non-null
     * assertion holds. The visible bounds go to the editor as four doubles.
     */
    private fun editTrailOrLocation(isTrail: Boolean, index: Int) {
        val bounds = googleMap!!.projection.visibleRegion.latLngBounds
        startActivity(Intent(this, TrailOrLocationActivity::class.java).putExtra("isTrail", isTrail)
            .putExtra("index", index)
            .putExtra("north", bounds.northeast.latitude).putExtra("south", bounds.southwest.latitude)
            .putExtra("east", bounds.northeast.longitude).putExtra("west", bounds.southwest.longitude))
    }

    /** Opens a base map (null reopens the current one) and the overlay, if one is chosen. */
    fun openMapFile(name: String?) {
        // Does nothing until the map is ready.
        val map = googleMap ?: return
        val fileName = name ?: mapFileName
        // Both providers are closed and every tile overlay is removed before anything new opens,
        // so old tiles never remain under the new map.
        mapProvider?.close()
        overlayProvider?.close()
        mapProvider = null
        overlayProvider = null
        for (overlay in map.tileOverlays.toList()) overlay.remove()

        // Only these three names select a built-in Google map type. Any other non-empty name is
        // treated as a tile file.
        val mapType = mapOf(getString(R.string.firstInternetMap) to GoogleMap.MAP_TYPE_TERRAIN,
            getString(R.string.secondInternetMap) to GoogleMap.MAP_TYPE_SATELLITE,
            getString(R.string.thirdInternetMap) to GoogleMap.MAP_TYPE_NORMAL)[fileName]
        if (mapType != null) {
            map.mapType = mapType
        } else if (fileName != "") {
            // If the file fails to open, the method returns here. mapFileName and the saved
            // preference then keep their old values, and no overlay is reopened.
            mapProvider = openTiles(fileName) ?: return
            map.mapType = GoogleMap.MAP_TYPE_NONE
            map.addTileOverlay(TileOverlayOptions().tileProvider(mapProvider!!))
            // Fits the camera to the file's bounds with zero padding when the provider reports
            // bounds.
            mapProvider!!.getBounds()?.let { map.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 0)) }
        }
        // Saved even when empty, so the next onMapReady opens nothing.
        mapFileName = fileName
        prefsEditor.putString(getString(R.string.pref_last_map), fileName)
        prefsEditor.apply()

        // The overlay opens over any base map, including a built-in type, at half transparency and
        // z-index 1 so it stays above the base tiles.
        if (overlayFileName != "") {
            overlayProvider = openTiles(overlayFileName) ?: return
            map.addTileOverlay(TileOverlayOptions().tileProvider(overlayProvider!!).transparency(0.5f).zIndex(1f))
        }
    }

    private fun openTiles(fileName: String): MbTilesProvider? {
        val provider = MbTilesProvider()
        val file = MapUtils.findMapFile(this, fileName)
        // -2 stands in for a missing file. 0 means success, -3 produces the subscription message,
        // and any other code produces the generic message.
        val result = if (file == null) -2 else provider.openFile(file.absolutePath, this)
        if (result == 0) return provider
        val message = if (result == -3) "The map '$fileName' needs a subscription."
            else "The map file '$fileName' could not be opened."
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        return null
    }

    /** Plots the chosen feature file; "" clears the plots. */
    fun loadFeatureFile() {
        // An empty file name clears the existing plots and starts no thread.
        if (featureFileName == "") {
            FeaturePlotter.clearPlots(featurePlots)
            return
        }
        val file = File(MapUtils.getMapFolderPath(getString(R.string.features_folder), this), featureFileName)
        // The progress dialog is kept in currentDialog so that other code can reach it while
        // plotting runs.
        currentDialog = ProgressDialog.show(this, null, "Plotting " + MapUtils.formatMapLabel(featureFileName, 30))
        // Plotting runs on a background thread, off the UI thread.
        thread { PlotFeaturesTask(file, this).invoke() }
    }

    private fun startGps() {
        // Asks for GPS fixes at most every 1000 ms with no minimum distance. Without permission it
        // asks for it instead, and onRequestPermissionsResult calls this again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
        }
    }

    override fun onLocationChanged(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        lastFix = latLng
        // The flag suppresses exactly one recentre and is then cleared; otherwise the refresh is
        // posted to the UI thread.
        if (skipResumeRecentre) skipResumeRecentre = false else runOnUiThread(ActivityRefresher(this))
        // While recording, each fix is added to the trail in memory and written to the database,
        // and the trail is redrawn if the map exists.
        currentTrail?.let { trail ->
            trail.addPoint(latLng, location.speed)
            trailDatabase?.insertCoord(trail.trailId, latLng, location.speed.toDouble())
            googleMap?.let { trail.addToMap(it) }
        }
        // Alerts need both listening and an open tile map. A fix without a bearing passes 999 in
        // its place.
        if (listening && mapProvider != null) {
            AreaAlert(WeakReference(this), this, mapProvider!!, messageHelper, latLng, location.speed,
                if (location.hasBearing()) location.bearing else 999f, false)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as for a cancelled request, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // The export request opens the PDF at pendingExportPath; the location request restarts
        // GPS.
        if (requestCode == exportRequestCode && granted) {
            MapUtils.openPdf(pendingExportPath!!, this, this)
        } else if (requestCode == locationRequestCode && granted) {
            startGps()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // disagreeing closes the app; only an acceptance is kept
        if (disclaimerState == 1) {
            finish()
        } else if (disclaimerState == 0) {
            // Only an acceptance is written, and only here, which is why onCreate keeps showing
            // the disclaimer until it is saved.
            prefsEditor.putInt(disclaimerKey, disclaimerState)
            prefsEditor.apply()
        }
        // Each adapter reloads its list and is then notified, so the spinners show files added or
        // removed elsewhere.
        if (spinnersNeedReload) {
            spinnersNeedReload = false
            mapAdapter.refresh()
            mapAdapter.notifyDataSetChanged()
            transparencyAdapter.loadTransparencies()
            transparencyAdapter.notifyDataSetChanged()
            typeAdapter.loadGeojsonFiles()
            typeAdapter.notifyDataSetChanged()
        }
        if (pendingReload) {
            pendingReload = false
            // null reopens the current mapFileName together with the overlay.
            openMapFile(null)
        }
        if (ttsSettingsOpened) {
            ttsSettingsOpened = false
            messageHelper.reinitialize()
        }
        // Only the id range of the last import is loaded and appended, and all trails are then
        // redrawn.
        if (ImportActivity.imported) {
            ImportActivity.imported = false
            trailDatabase?.loadTrails(trails, ImportActivity.firstId, ImportActivity.lastId)
            trailDatabase?.loadLocations(locations, ImportActivity.firstId, ImportActivity.lastId)
            googleMap?.let { map -> trails.forEach { it.addToMap(map) } }
        }
        // Runs on every resume, because locations may have changed on another screen.
        googleMap?.let { drawLocations(it) }
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        mapView.onDestroy()
        messageHelper.shutdown()
        mapProvider?.close()
        overlayProvider?.close()
        // Clearing the shared map makes getMap and the zoom helpers report no map after this
        // activity is gone.
        googleMap = null
        started = false
        super.onDestroy()
    }
}
