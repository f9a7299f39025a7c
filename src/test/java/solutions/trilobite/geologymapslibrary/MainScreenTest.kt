/*
 * Robolectric tests of MainActivity's map screen: choosing base maps, overlays and data layers
 * from its spinners, tapping the map and its features, recording trails from simulated GPS fixes,
 * adding locations by long press, speaking regions, and the details page. Tests write their inputs
 * as files (mbtiles maps through geologyMap, GeoJSON layers through writeFeatures), start the
 * screen with TestSupport.startMain, then drive it as a user would through pick, fix and the map's
 * listeners. Many checks read MainActivity's static fields, and tests that start a second screen
 * check what the app brings back on its next start.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton
import app.trail.Location2
import app.trail.MbTilesProvider
import app.trail.Trail
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.data.geojson.GeoJsonFeature
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import prefs.LicenseStore
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val ctx get() = TestSupport.context
    /**
     * Has two sections: __teaser__ gives the short text for a tapped point, with the name and age
     * split at <br/>, and __full__ gives the details page. The tests expect "Granite" as the
     * marker title, "Devonian" as its snippet and "<b>Granite</b> Devonian" as the page.
     */
    private val template = "{{#__teaser__}}{{NAME}}<br/>{{AGE}}{{/__teaser__}}{{#__full__}}<b>{{NAME}}</b> {{AGE}}{{/__full__}}"

    @Before
    fun setUp() = TestSupport.reset()

    /** A map over 140..150 E, 30..40 S: grid row 2 of tile (3, 7, 4) is basalt, row 3 granite. */
    private fun geologyMap(fileName: String, name: String = "Geology") =
        TestSupport.writeMbtiles(File(TestSupport.mapsDir(), fileName),
            mapOf("name" to name, "minzoom" to "2", "maxzoom" to "3", "bounds" to "140,-40,150,-30", "template" to template),
            mapOf(Triple(3, 7, 4) to TestSupport.tileImage(Color.GREEN, Color.BLUE)),
            mapOf(Triple(3, 7, 4) to "{\"grid\":[\"    \",\"    \",\"####\",\"!!!!\"],\"keys\":[\"\",\"1\",\"2\"]}"),
            mapOf(Pair(Triple(3, 7, 4), 1) to "{\"NAME\":\"Granite\",\"AGE\":\"Devonian\"}",
                Pair(Triple(3, 7, 4), 2) to "{\"NAME\":\"Basalt\",\"AGE\":\"Tertiary\"}"))

    /**
     * Builds one GeoJSON Feature; the default properties give the name and age that the info
     * window and details page show.
     */
    private fun feature(geometry: String, properties: String = "{\"name\":\"Quartz reef\",\"age\":\"Devonian\"}") =
        "{\"type\":\"Feature\",\"properties\":$properties,\"geometry\":$geometry}"

    /**
     * Wraps the features in one FeatureCollection and writes it to the features folder. The file
     * name, without its extension, becomes the layer's label in the spinner.
     */
    private fun writeFeatures(fileName: String, vararg features: String) =
        File(TestSupport.featuresDir(), fileName).apply {
            writeText("{\"type\":\"FeatureCollection\",\"features\":[" + features.joinToString(",") + "]}")
        }

    /** A user's pick: the spinner is touched, then the item selected. */
    private fun pick(activity: MainActivity, spinnerId: Int, position: Int) {
        val spinner = activity.findViewById<NiceSpinner>(spinnerId)
        // The cast requires the selection listener to be the spinner's touch listener as well; the
        // touch reaches it before the selection, in the order a finger would produce them.
        val listener = spinner.onItemSelectedListener!!
        (listener as View.OnTouchListener).onTouch(spinner, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        listener.onItemSelected(spinner, null, position, position.toLong())
        // Idling runs what the selection posted to the main looper before the caller checks the
        // map.
        TestSupport.idle()
    }

    private fun labels(activity: MainActivity, spinnerId: Int): List<String> {
        val spinner = activity.findViewById<NiceSpinner>(spinnerId)
        // Reads the rendered drop-down rows rather than the adapter items, so checks see the
        // labels as displayed, including size suffixes and the indented current-view row.
        return (0 until spinner.adapter.count).map { (spinner.adapter.getDropDownView(it, null, spinner) as TextView).text.toString() }
    }

    /**
     * The toast appears only after work that is not finished when the pick returns, so this polls
     * for up to 20 seconds, sleeping 20 ms and idling the main looper between looks; on a timeout
     * the final assert shows the last toast seen.
     */
    private fun waitForToast(text: String) {
        val end = System.currentTimeMillis() + 20000
        while (ShadowToast.getTextOfLatestToast() != text && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            TestSupport.idle()
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    private fun fix(activity: MainActivity, lat: Double, lng: Double, speed: Float) {
        // fixes come at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both timestamps come from the current clocks, which the idleFor above has moved on by
        // two seconds, so each fix is newer than the one before.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.speed = speed
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Delivers the fix through the shadow LocationManager to whatever listeners the screen
        // registered, as a GPS update would.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        TestSupport.idle()
    }

    /**
     * Drains every intent queued on the application and returns the last one in that sequence
     * aimed at the given class; last throws NoSuchElementException if none matches.
     */
    private fun nextStarted(activity: MainActivity, type: Class<*>): Intent =
        generateSequence { shadowOf(activity.application).nextStartedActivity }.last { it.component?.className == type.name }

    @Test
    fun baseMapsAreListedOpenedAndRemembered() {
        geologyMap("b_geology.mbtiles")
        geologyMap("Amap.sqlitedb")
        // Marks this file as encrypted, so opening it takes the keyed path that a subscription has
        // to cover.
        SQLiteDatabase.markEncryptedForTest(geologyMap("VIC_gold.mbtiles", "VIC gold").path)
        var activity = TestSupport.startMain()
        // Downloaded maps are listed without their extension and with underscores shown as spaces.
        // Lowercase "b geology" sorts between Amap and VIC gold, so the order ignores letter case
        // rather than following character codes.
        assertEquals(listOf("Internet maps", "Google terrain", "Google satellite", "Google road map",
            "Downloaded maps", "Amap", "b geology", "VIC gold"), labels(activity, R.id.mapSpinner))

        // Position 6 is b geology: the Google base layer is turned off, one mbtiles tile overlay
        // is added, and the camera moves to the centre of the bounds 140..150 E, 30..40 S, which
        // is (-35, 145).
        pick(activity, R.id.mapSpinner, 6)
        val map = TestSupport.map(activity)
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType)
        assertTrue(map.tileOverlays.single().tileProvider is MbTilesProvider)
        assertEquals(-35.0, map.cameraPosition.target.latitude, 0.01)
        assertEquals(145.0, map.cameraPosition.target.longitude, 0.01)
        assertEquals("b_geology.mbtiles", LicenseStore(ctx, "").getString(ctx.getString(R.string.pref_last_map), null))

        // Position 1 is Google terrain: the map type changes and the mbtiles overlay is removed.
        pick(activity, R.id.mapSpinner, 1)
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)
        assertTrue(map.tileOverlays.isEmpty())

        // a keyed map that no subscription covers is refused in words
        pick(activity, R.id.mapSpinner, 7)
        assertEquals("The map 'VIC_gold.mbtiles' needs a subscription.", ShadowToast.getTextOfLatestToast())
        assertTrue(map.tileOverlays.isEmpty())
        // A missing file and a file that is not a database both get the same could-not-be-opened
        // toast.
        activity.openMapFile("gone.mbtiles")
        assertEquals("The map file 'gone.mbtiles' could not be opened.", ShadowToast.getTextOfLatestToast())
        File(TestSupport.mapsDir(), "broken.mbtiles").writeText("not a database")
        activity.openMapFile("broken.mbtiles")
        assertEquals("The map file 'broken.mbtiles' could not be opened.", ShadowToast.getTextOfLatestToast())

        // Position 5 is Amap; its name is saved, and a fresh screen started after reset reopens it
        // with one tile overlay.
        pick(activity, R.id.mapSpinner, 5)
        TestSupport.reset()
        activity = TestSupport.startMain()
        assertEquals("Amap.sqlitedb", MainActivity.mapFileName)
        assertEquals(1, TestSupport.map(activity).tileOverlays.size)
    }

    @Test
    fun overlayIsAddedSemiTransparentAndNoneRemovesIt() {
        geologyMap("base.mbtiles")
        geologyMap("over.mbtiles")
        val activity = TestSupport.startMain()
        pick(activity, R.id.mapSpinner, 5)
        assertEquals(listOf("Overlays", "No overlay", "base", "over"), labels(activity, R.id.overlaySpinner))

        // Position 3 is "over"; it is drawn above the base at transparency 0.5, while the base
        // stays opaque.
        pick(activity, R.id.overlaySpinner, 3)
        val overlays = TestSupport.map(activity).tileOverlays
        assertEquals("over.mbtiles", MainActivity.overlayFileName)
        assertEquals(listOf(0f, 0.5f), overlays.map { it.transparency })
        // "No overlay" clears the overlay name to an empty string and leaves only the base tiles.
        pick(activity, R.id.overlaySpinner, 1)
        assertEquals("", MainActivity.overlayFileName)
        assertEquals(1, TestSupport.map(activity).tileOverlays.size)
    }

    @Test
    fun featureLayersPlotTheirGeometriesAndNoLayerClears() {
        writeFeatures("rocks.geojson",
            // a type that is not drawn does not stop the features after it
            feature("{\"type\":\"GeometryCollection\",\"geometries\":[{\"type\":\"Point\",\"coordinates\":[10,5]}]}"),
            feature("{\"type\":\"Point\",\"coordinates\":[10,5]}"),
            feature("{\"type\":\"MultiPoint\",\"coordinates\":[[11,5],[12,5]]}"),
            feature("{\"type\":\"LineString\",\"coordinates\":[[10,6],[11,6]]}"),
            feature("{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]],[[1,1],[2,1],[2,2],[1,1]]]}"))
        // over 2 MB: one feature in the view, one far east of it
        writeFeatures("big.geojson", feature("{\"type\":\"Point\",\"coordinates\":[1,1]}",
            "{\"pad\":\"" + "x".repeat(2200000) + "\"}"), feature("{\"type\":\"Point\",\"coordinates\":[150,1]}"))
        val activity = TestSupport.startMain()
        val rows = labels(activity, R.id.featureSpinner)
        // The file over 2 MB shows its size in MB and gets an extra indented row beneath it for
        // plotting only what is in view, which pushes rocks down to position 4.
        assertEquals(listOf("Data layers", "No data layer", "big [2 MB]", "    -- only plot data in current view --", "rocks [0 KB]"), rows)

        pick(activity, R.id.featureSpinner, 4)
        // All five features count, although the GeometryCollection draws nothing: the three
        // markers are the Point and the two MultiPoint points, the LineString is one dashed
        // polyline, and the Polygon keeps its inner ring as one hole.
        waitForToast("Plotted 5 features")
        val map = TestSupport.map(activity)
        assertEquals(3, map.markers.size)
        assertTrue(map.markers.all { it.tag is GeoJsonFeature && it.icon.resourceId == app.trail.R.drawable.mymarker })
        assertEquals(listOf(Dash::class.java, Gap::class.java), map.polylines.single().pattern.map { it.javaClass })
        assertEquals(1, map.polygons.single().holes.size)
        // The dialog the screen used while plotting is no longer showing once the result toast is
        // up.
        assertFalse(activity.currentDialog!!.isShowing)

        // Position 3 is big's current-view row: only [1,1] lies in the view, [150,1] far to the
        // east is skipped, and the earlier layer's shapes are replaced, leaving one marker.
        pick(activity, R.id.featureSpinner, 3)
        waitForToast("Plotted 1 features")
        assertEquals(LatLng(1.0, 1.0), map.markers.single().position)

        // "No data layer" removes every marker, line and polygon and empties featurePlots.
        pick(activity, R.id.featureSpinner, 1)
        assertTrue(map.markers.isEmpty() && map.polylines.isEmpty() && map.polygons.isEmpty())
        assertTrue(MainActivity.featurePlots.isEmpty())
    }

    @Test
    fun mapTapShowsTheTeaserAndItsWindowOpensTheFullPage() {
        geologyMap("geo.mbtiles")
        val activity = TestSupport.startMain()
        activity.openMapFile("geo.mbtiles")
        val map = TestSupport.map(activity)

        // The tap at the bounds centre lands in a granite cell of the tile's grid. It adds a
        // highlight marker titled from the teaser, opens its window with the age as snippet, and
        // draws one polyline of five points.
        map.onMapClickListener.onMapClick(LatLng(-35.0, 145.0))
        val marker = MainActivity.highlightMarker!!
        assertEquals("Granite", marker.title)
        assertEquals(marker, map.infoWindowMarker)
        assertEquals("Devonian", map.infoWindowView.findViewById<TextView>(R.id.snippetText).text.toString())
        assertEquals(5, map.polylines.single().points.size)

        // Clicking the window starts the details screen with the rendered __full__ section and the
        // trilobitemap flag set.
        map.onInfoWindowClickListener.onInfoWindowClick(marker)
        val details = nextStarted(activity, HTMLDetailsActivity::class.java)
        assertEquals("<b>Granite</b> Devonian", details.getStringExtra("html"))
        assertTrue(details.getBooleanExtra("trilobitemap", false))

        // A tap at 5 S lies outside the map's bounds, finds no region and clears the marker.
        map.onMapClickListener.onMapClick(LatLng(-5.0, 145.0))
        assertTrue(map.markers.isEmpty())
    }

    @Test
    fun tappedFeatureShowsItsRenderedPageFromSavedTemplates() {
        writeFeatures("rocks.geojson", feature("{\"type\":\"Point\",\"coordinates\":[10,5]}",
            "{\"gml_id\":\"g1\",\"name\":\"Quartz reef\",\"age\":\"Devonian\"}"),
            feature("{\"type\":\"LineString\",\"coordinates\":[[10,6],[11,6]]}"))
        val activity = TestSupport.startMain()
        // Sets the layer name directly and loads it, bypassing the spinner.
        MainActivity.featureFileName = "rocks.geojson"
        activity.loadFeatureFile()
        waitForToast("Plotted 2 features")
        val map = TestSupport.map(activity)

        map.markers.single().showInfoWindow()
        assertEquals("Quartz reef", map.infoWindowView.findViewById<TextView>(R.id.titleText).text.toString())
        // By this point rocks.mustache has been saved beside the layer; its title template shows
        // the name property with triple braces, and its attribute list leaves out gml_id.
        val saved = JSONObject(File(TestSupport.featuresDir(), "rocks.mustache").readText())
        assertEquals("{{{name}}}", saved.getString("title"))
        assertFalse(saved.getString("attribs").contains("gml_id"))

        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.single())
        val intent = nextStarted(activity, HTMLDetailsActivity::class.java)
        // The intent is replayed into a real HTMLDetailsActivity to read the HTML its WebView was
        // given.
        val details = Robolectric.buildActivity(HTMLDetailsActivity::class.java, intent).setup().get()
        val page = shadowOf(details.findViewById<WebView>(app.trail.ViewIds.detailsWebView)).lastLoadDataWithBaseURL.data
        // The page is the layer name, a rule, then one bold "name: value" line per property in
        // file order, with gml_id left out.
        assertEquals("rocks<hr /><b>name</b>: Quartz reef<br />\n<b>age</b>: Devonian<br />\n", page)

        // a line of the layer opens its page too
        map.onPolylineClickListener.onPolylineClick(map.polylines.single())
        // The line carries the default properties, so its page title is Quartz reef as well.
        assertEquals("Quartz reef", nextStarted(activity, HTMLDetailsActivity::class.java).getStringExtra("title"))
    }

    @Test
    fun recordedTrailSplitsByGpsSpeedIsKeptAndRedrawnNextStart() {
        // Fine location permission is granted first, so that recording can receive GPS fixes.
        shadowOf(TestSupport.context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var activity = TestSupport.startMain()
        val toggle = activity.findViewById<ToggleButton>(R.id.recordButton)
        toggle.performClick()
        val trail = MainActivity.currentTrail!!
        // Four fixes, each 0.001 degrees further east than the one before: two at speed 1, then
        // two at speed 5.
        for ((i, speed) in listOf(1f, 1f, 5f, 5f).withIndex()) fix(activity, -35.0, 145.0 + i * 0.001, speed)
        assertEquals(4, trail.points.size)
        // The change of speed splits the drawing into two polylines, green for the slow part and
        // magenta for the fast part.
        assertEquals(listOf(Color.GREEN, Color.MAGENTA), TestSupport.map(activity).polylines.map { it.color })
        // The points are already in the database while recording is still running, and are read
        // back by trail id.
        val stored = ArrayList<Trail>().also { MainActivity.trailDatabase!!.loadTrails(it, trail.trailId, trail.trailId) }
        assertEquals(trail.points, stored.single().points)

        // Stopping clears the current trail and moves it into the trails list.
        toggle.performClick()
        assertNull(MainActivity.currentTrail)
        assertEquals(listOf(trail), MainActivity.trails)

        // After a restart the trail is loaded from storage and drawn again as two polylines, each
        // tagged with the loaded trail object.
        TestSupport.reset()
        activity = TestSupport.startMain()
        assertEquals(4, MainActivity.trails.single().points.size)
        assertTrue(TestSupport.map(activity).polylines.all { it.tag === MainActivity.trails.single() })
        assertEquals(2, TestSupport.map(activity).polylines.size)
    }

    @Test
    fun longPressAddsALocationDrawnAgainNextStart() {
        var activity = TestSupport.startMain()
        // A long press creates a location titled "Locn #" plus its id, gives it the default colour
        // FF69B4, opens its info window and stores it at once.
        TestSupport.map(activity).onMapLongClickListener.onMapLongClick(LatLng(-33.5, 151.2))
        val location = MainActivity.locations.single()
        assertEquals("Locn #${location.id}", location.title)
        assertEquals("FF69B4", location.label)
        val map = TestSupport.map(activity)
        assertEquals(location, map.infoWindowMarker.tag)
        assertEquals(location.title, map.infoWindowView.findViewById<TextView>(R.id.titleText).text.toString())
        // The id range 0 to Int.MAX_VALUE loads every stored location.
        val stored = ArrayList<Location2>().also { MainActivity.trailDatabase!!.loadLocations(it, 0, Int.MAX_VALUE) }
        assertEquals(LatLng(-33.5, 151.2), stored.single().position)

        // After a restart the location is drawn again as a marker tagged with a Location2.
        TestSupport.reset()
        activity = TestSupport.startMain()
        assertEquals(LatLng(-33.5, 151.2), TestSupport.map(activity).markers.single { it.tag is Location2 }.position)
    }

    @Test
    fun listeningSpeaksEachNewRegionOnce() {
        shadowOf(TestSupport.context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        geologyMap("geo.mbtiles")
        val activity = TestSupport.startMain()
        activity.openMapFile("geo.mbtiles")
        val speak = activity.findViewById<ImageButton>(R.id.speakButton)
        // Each click toggles speaking, so after two clicks it is off and a third is needed to
        // leave it on.
        speak.performClick()
        speak.performClick()
        assertFalse(MainActivity.listening)
        speak.performClick()
        assertTrue(MainActivity.listening)

        // A phrase is spoken only on entering a new region: the two fixes at -35.0 give Granite
        // once, -35.1 gives Basalt, and the fix at -25.0 adds no phrase.
        for (lat in listOf(-35.0, -35.0, -35.1, -25.0)) fix(activity, lat, 145.0, 1f)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(listOf("You are now over, Granite", "You are now over, Basalt"), spoken)
    }

    @Test
    fun detailsPageFiltersHeadingLinesOfInHouseMapsOrShowsThePlaceholder() {
        // Starts the details screen with the given intent and returns the HTML handed to its
        // WebView.
        fun shown(intent: Intent): String {
            val activity = Robolectric.buildActivity(HTMLDetailsActivity::class.java, intent).setup().get()
            return shadowOf(activity.findViewById<WebView>(app.trail.ViewIds.detailsWebView)).lastLoadDataWithBaseURL.data
        }
        val html = "<b>Rock</b><br />Granite<br /><b>Age</b><br />Devonian<br /><hr><b>Note</b><br />50% quartz, vein #2"
        // With the trilobitemap flag, each bold heading before the <hr> is removed together with
        // the <br /> after it, headings after the <hr> are kept, and a trailing <br /> is added.
        // Without the flag the HTML is shown as given, and with no html extra a placeholder
        // heading is shown.
        assertEquals("Granite<br />Devonian<br /><hr><b>Note</b><br />50% quartz, vein #2<br />",
            shown(Intent().putExtra("html", html).putExtra("trilobitemap", true)))
        assertEquals(html, shown(Intent().putExtra("html", html)))
        assertEquals("<h3>No details available.</h3>", shown(Intent()))
    }
}
