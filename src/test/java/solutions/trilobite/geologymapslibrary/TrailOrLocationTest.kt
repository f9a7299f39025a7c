/*
 * Drives TrailOrLocationActivity, the edit screen, from the main map. Each test taps an item
 * through the map's polyline or info-window listener and builds the edit screen from the intent
 * that tap started. It then checks buttons, dialogs and pauses against MainActivity's in-memory
 * lists, the map's markers and polylines, and the database as read by TestSupport.stored. After
 * each start the camera is moved to a fixed view, which decides what "in view" means. The
 * assertions expect edits to be saved when the edit screen pauses and the map to redraw after
 * backToMain. Shared CSV files are also imported back.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ToggleButton
import app.trail.Location2
import app.trail.Trail
import app.trail.TrailDatabase
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class TrailOrLocationTest {
    private lateinit var main: MainActivity
    private val ctx get() = TestSupport.context
    /**
     * Read from the current main on every use, so it follows each new start().
     */
    private val map get() = TestSupport.map(main)

    @Before fun setUp() {
        TestSupport.reset()
    }

    /**
     * A fixed zoom-10 view centred at −33, 151. Trail 101 and locations 103 and 105 lie within
     * about 0.05° of that centre; trail 102 and location 104 lie about 3° away, outside it.
     */
    private fun look() = map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-33.0, 151.0), 10f))

    private fun start() { main = TestSupport.startMain(); look() }

    /** Trail 101 and locations 103, 105 in view; trail 102 and location 104 far outside it. */
    private fun startWithItems() {
        // The rows are written before start(), so the main screen loads them while it starts.
        TrailDatabase().run {
            open(ctx, true)
            insertTrail(101, "Ridge walk", "Along the ridge"); insertTrail(102, "Far", "")
            for (p in listOf(LatLng(-33.0, 151.0), LatLng(-33.01, 151.01))) insertCoord(101, p, 1.0)
            for (p in listOf(LatLng(-30.0, 150.0), LatLng(-30.01, 150.01))) insertCoord(102, p, 1.0)
            insertLocation(103, "Quarry", "Basalt", "0066FF", LatLng(-33.05, 151.05))
            insertLocation(104, "Far spot", "", "0066FF", LatLng(-30.0, 150.0))
            insertLocation(105, "Near", "", "FFFFFF", LatLng(-32.95, 150.95))
            close()
        }
        start()
    }

    /**
     * first throws NoSuchElementException if no loaded location has that id.
     */
    private fun location(id: Int) = MainActivity.locations.first { it.id == id }

    /** Taps the item's line or info window as a user does; returns the edit screen it starts. */
    private fun open(item: Any): ActivityController<TrailOrLocationActivity> {
        // the Maps SDK sends taps only for clickable lines
        if (item is Trail) map.onPolylineClickListener.onPolylineClick(map.polylines.first { it.tag === item && it.isClickable })
        else map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.tag === item })
        // The intent the tap started on the main screen is used as is, so the edit screen receives
        // the same extras.
        return Robolectric.buildActivity(TrailOrLocationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** Starts recording with the record toggle and feeds it these GPS fixes; returns the toggle. */
    private fun record(speed: Float, vararg fixes: LatLng): ToggleButton {
        // The toggle's click starts recording, and each fix goes straight to onLocationChanged
        // with the given speed. The caller clicks the returned toggle again to stop.
        val toggle = main.findViewById<ToggleButton>(R.id.recordButton).apply { performClick() }
        for (p in fixes) main.onLocationChanged(Location("gps").also { it.latitude = p.latitude; it.longitude = p.longitude; it.speed = speed })
        TestSupport.idle()
        return toggle
    }

    private fun TrailOrLocationActivity.press(label: String) {
        // Buttons are looked up by label among the children of the name field's parent, so they
        // must sit in that same column. first throws if no button has that label.
        val column = findViewById<View>(R.id.nameInput).parent as ViewGroup
        (0 until column.childCount).map(column::getChildAt).first { it is Button && it.text == label }.performClick()
        TestSupport.idle()
    }

    private fun TrailOrLocationActivity.type(name: String, description: String) {
        findViewById<EditText>(R.id.nameInput).setText(name)
        findViewById<EditText>(R.id.descriptionInput).setText(description)
    }

    private fun answer(button: Int) {
        // Clicks the given button (positive or negative) on the most recent dialog, then idles so
        // its action completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        TestSupport.idle()
    }

    @Test fun locationAddedByLongPressIsRenamedAndRecolouredFromItsInfoWindow() {
        start()
        // A long press is expected to add exactly one location; single() fails otherwise.
        map.onMapLongClickListener.onMapLongClick(LatLng(-33.1, 151.1))
        val location = MainActivity.locations.single()
        val screen = open(location)
        screen.get().type("Spring", "Fresh water")
        screen.get().findViewById<View>(R.id.colourButton).performClick()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup).getChildAt(5).performClick()
        val icon = screen.get().findViewById<ImageButton>(R.id.colourButton).drawable
        assertEquals(R.drawable.circle_00ff00, shadowOf(icon).createdFromResId)
        // Pausing the edit screen is where the assertions expect the new title, description and
        // colour label to reach both memory and the database. After backToMain the marker's icon
        // should show the new colour too.
        screen.pause()
        val expected = listOf("Spring", "Fresh water", "00FF00")
        assertEquals(expected, location.run { listOf(title, descr, label) })
        assertEquals(expected, TestSupport.stored().second.single().run { listOf(title, descr, label) })
        TestSupport.backToMain()
        assertEquals(R.drawable.circle_00ff00, map.markers.single { it.tag === location }.icon.resourceId)
    }

    @Test fun recordedTrailIsRenamedFromItsLine() {
        start()
        // Three fixes at speed 1, then a second click that stops recording. The saved trail should
        // keep all 3 points and the new name.
        record(1f, LatLng(-33.0, 151.0), LatLng(-33.01, 151.0), LatLng(-33.02, 151.0)).performClick()
        val trail = MainActivity.trails.single()
        val screen = open(trail)
        screen.get().type("Creek", "Down the creek")
        screen.pause()
        assertEquals(listOf("Creek", "Down the creek"), listOf(trail.trailName, trail.trailDescription))
        val saved = TestSupport.stored().first.single()
        assertEquals(listOf("Creek", "Down the creek", 3), listOf(saved.trailName, saved.trailDescription, saved.points.size))
    }

    @Test fun deleteThisRemovesOneItemFromMemoryMapAndDatabase() {
        startWithItems()
        // Deleting location 103 should remove only that location, from the list at once and from
        // the markers after backToMain.
        open(location(103)).get().press("Delete this")
        assertEquals(listOf(104, 105), MainActivity.locations.map { it.id })
        TestSupport.backToMain()
        assertEquals(listOf(104, 105), map.markers.map { (it.tag as Location2).id })
        val ridge = MainActivity.trails.first { it.trailId == 101 }
        // Deleting trail 101 is expected to empty its points and remove its line without a return
        // to the main screen. The database should then hold only trail 102 and locations 104 and
        // 105.
        open(ridge).get().press("Delete this")
        assertTrue(ridge.points.isEmpty() && map.polylines.none { it.tag === ridge })
        val (trails, locations) = TestSupport.stored()
        assertEquals(listOf(102), trails.map { it.trailId })
        assertEquals(listOf(104, 105), locations.map { it.id })
    }

    @Test fun deleteAllInViewAsksThenRemovesEveryItemInView() {
        startWithItems()
        val screen = open(location(103)).get()
        screen.press("Delete all in view")
        assertEquals("Delete ALL locations in the map view?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Declining must delete nothing, so all 3 stored locations remain.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(3, TestSupport.stored().second.size)
        screen.press("Delete all in view")
        // Confirming on a location's screen should remove the locations in view, 103 and 105.
        // Confirming on trail 101's screen should remove that trail. Items 102 and 104, outside
        // the view, survive.
        answer(AlertDialog.BUTTON_POSITIVE)
        open(MainActivity.trails.first { it.trailId == 101 }).get().press("Delete all in view")
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(104), MainActivity.locations.map { it.id })
        val (trails, locations) = TestSupport.stored()
        assertEquals(listOf(102), trails.map { it.trailId })
        assertEquals(listOf(104), locations.map { it.id })
    }

    /**
     * German formatting writes decimal commas, while the expected files below use dots, so the
     * assertions catch number formatting that follows the locale.
     */
    @Test @Config(qualifiers = "de-rDE") // a locale that writes decimal commas
    fun sharedFilesHoldWhatIsInViewAndCsvImportsBack() {
        startWithItems()
        // Records a second trail at speed 5 near −33.1, 151.1 without stopping, then restores the
        // fixed view before sharing.
        record(5f, LatLng(-33.1, 151.1), LatLng(-33.1, 151.11))
        look()
        val screen = open(location(103)).get()
        // The double quotes in the title check escaping: the CSV rows expect single quotes in
        // their place, while GeoJSON and KML keep the double quotes.
        screen.type("Quarry \"north\"", "Basalt")
        val types = mapOf("Locations CSV" to "text/csv", "Trails CSV" to "text/csv", "GeoJSON" to "application/vnd.geo+json",
            "KML of this item" to "application/vnd.google-earth.kml+xml", "KML of all in view" to "application/vnd.google-earth.kml+xml")
        // Each share button should start a chooser that wraps ACTION_SEND with the given MIME
        // type, grants read permission on the URI, and points to a file that exists in the
        // external cache folder.
        val sends = types.mapValues { (label, type) ->
            screen.press(label)
            val chooser = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, type), listOf(send.action, send.type))
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertTrue(File(ctx.externalCacheDir, uri.lastPathSegment!!).exists())
            send
        }
        // Each file's text is read back through the content resolver, using the same URI a
        // receiving app would get.
        val text = sends.mapValues {
            ctx.contentResolver.openInputStream(it.value.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.reader().readText()
        }
        // dropLast(1) removes the empty string after the final newline. The locations file quotes
        // every field and writes six decimal places; the trails file writes the name only on a
        // trail's first row and gives srid a leading space.
        assertEquals(listOf("id,title,descr,longitude,latitude,colour",
            "\"103\",\"Quarry 'north'\",\"Basalt\",\"151.050000\",\"-33.050000\",\"0066FF\"",
            "\"105\",\"Near\",\"\",\"150.950000\",\"-32.950000\",\"FFFFFF\""), text["Locations CSV"]!!.lines().dropLast(1))
        assertEquals(listOf("id,title,descr,longitude,latitude,speed,srid", "101,\"Ridge walk\",\"Along the ridge\",151.0,-33.0,1.0, 4326",
            "101,,,151.01,-33.01,1.0, 4326"), text["Trails CSV"]!!.lines().dropLast(1))
        val features = JSONObject(text["GeoJSON"]!!).getJSONArray("features")
        assertEquals(listOf("Ridge walk", "Quarry \"north\"", "Near"),
            (0 until features.length()).map { features.getJSONObject(it).getJSONObject("properties").getString("title") })
        assertEquals(listOf("Quarry \"north\""), names(text["KML of this item"]!!, "Placemark"))
        // The view-wide KML expects one folder per trail, including the recorded "Trail #1", and
        // "Walk" and "Drive" placemarks before those for the locations.
        assertEquals(listOf("Ridge walk", "Trail #1"), names(text["KML of all in view"]!!, "Folder"))
        assertEquals(listOf("Walk", "Drive", "Quarry \"north\"", "Near"), names(text["KML of all in view"]!!, "Placemark"))

        // the shares themselves import back, and the main screen shows what came in
        for (label in listOf("Locations CSV", "Trails CSV")) {
            Robolectric.buildActivity(ImportActivity::class.java, sends[label]).setup()
            TestSupport.backToMain()
        }
        // Imported locations are expected to get ids below 100, which sets them apart from the
        // original 103 and 105, and a new marker should appear for the imported "Near".
        assertEquals(listOf("Quarry 'north'", "Near"), MainActivity.locations.filter { it.id < 100 }.map { it.title })
        assertTrue(map.markers.any { (it.tag as? Location2)?.title == "Near" && it.tag !== location(105) })
        val (trails, locations) = TestSupport.stored()
        assertEquals(listOf(listOf("Quarry 'north'", "Basalt", "0066FF", LatLng(-33.05, 151.05)), listOf("Near", "", "FFFFFF", LatLng(-32.95, 150.95))),
            locations.filter { it.id < 100 }.map { listOf(it.title, it.descr, it.label, it.position) })
        // The imported ridge trail is expected to get an id from 2 to 99 and to keep its name,
        // description and both points.
        val ridge = trails.single { it.trailId in 2..99 }
        assertEquals(listOf("Ridge walk", "Along the ridge", listOf(LatLng(-33.0, 151.0), LatLng(-33.01, 151.01))),
            listOf(ridge.trailName, ridge.trailDescription, ridge.points))
    }

    /** The name of each element with this tag in the parsed KML, trimmed. */
    private fun names(kml: String, tag: String): List<String> {
        // The default DocumentBuilderFactory is not namespace-aware, so tags match as written.
        // Each element's first "name" descendant is used; an element without one makes item(0)
        // null, and the read then fails.
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml.byteInputStream())
        val nodes = doc.getElementsByTagName(tag)
        return (0 until nodes.length).map { (nodes.item(it) as Element).getElementsByTagName("name").item(0).textContent.trim() }
    }
}
