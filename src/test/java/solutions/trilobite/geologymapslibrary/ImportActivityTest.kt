/*
 * Robolectric tests that hand files to ImportActivity the way a file manager or a share would,
 * then check the dialog message and what was stored. Each test goes through import, which writes
 * the bytes to the external cache, wraps them in a FileProvider content URI, checks that the
 * intent resolves to ImportActivity, and starts it. returnsToMain then presses a dialog button and
 * checks the hand-back to MainActivity. KML and CSV results are read back from the trails database
 * through TestSupport.stored, while mbtiles and geojson files are checked as copies in their
 * folders.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import androidx.core.content.FileProvider
import app.trail.Location2
import app.trail.MapUtils
import app.trail.Trail
import app.trail.TrailDatabase
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prefs.LicenseStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    /**
     * A getter rather than a stored value, so each use reads TestSupport.context as it stands
     * after the reset in setUp.
     */
    private val ctx get() = TestSupport.context
    /**
     * The shared middle of the success messages, such as "3 features read from the KML file.";
     * tests match only the start of a message, so the rest of it is not checked.
     */
    private val read = "features read from the"
    private val kml = "application/vnd.google-earth.kml+xml"
    /**
     * The exact message for every rejected CSV, whatever the fault: a wrong header name, too few
     * columns, an empty file or a non-numeric coordinate.
     */
    private val badCsv = "The CSV file is not a valid locations/trails CSV file."

    @Before fun setUp() = TestSupport.reset() // a fresh install: no trails database yet

    /** Offers a cache file to the app as a file manager (VIEW of a content URI) or a share does; returns the screen and its dialog. */
    private fun import(name: String, type: String, content: String, share: Boolean = false) = import(name, type, content.toByteArray(), share)

    private fun import(name: String, type: String, content: ByteArray, share: Boolean = false): Pair<ImportActivity, AlertDialog> {
        val file = File(ctx.externalCacheDir, name).apply { writeBytes(content) }
        // The URI is built with the app's own FileProvider authority, package name plus
        // ".fileprovider", so the file has to sit in the cache folder that provider serves, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        // A share carries the URI as EXTRA_STREAM with only a MIME type, while a view sets it as
        // the intent's data; both forms must reach the import.
        val intent = if (share) Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            else Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        // Resolving through the package manager proves the manifest's intent filters claim this
        // action and MIME type, not just that the activity can be started by class; a null result
        // fails here with a NullPointerException.
        assertEquals(ImportActivity::class.java.name, ctx.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup() takes the activity through create, start and resume, so the dialog returned is
        // the latest one shown during that startup.
        return Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get() to ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Reads the text the dialog was built with through its Robolectric shadow, since AlertDialog
     * offers no public getter for its message.
     */
    private val AlertDialog.message get() = shadowOf(this).message.toString()

    /** Presses the dialog's button; the screen must hand back to the main screen and close. */
    private fun returnsToMain(screen: ImportActivity, dialog: AlertDialog, button: Int = AlertDialog.BUTTON_NEUTRAL) {
        dialog.getButton(button).performClick()
        // Idling runs whatever the click posted to the main looper before the started intent is
        // read.
        TestSupport.idle()
        val next = shadowOf(screen).nextStartedActivity
        // The main screen must be brought back with REORDER_TO_FRONT rather than stacked again;
        // the flags are compared whole, so any extra flag fails the check.
        assertEquals(listOf(MainActivity::class.java.name, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), listOf(next.component!!.className, next.flags))
        assertTrue(screen.isFinishing)
    }

    @Test fun kmlPlacemarksBecomeLocationsAndTrailsNumberedFromTheStoredCounter() {
        // Seeds the stored counter at 50, so the three placemarks get ids 51, 52 and 53 in
        // document order, and the next id handed out afterwards is 54.
        LicenseStore(ctx, "").edit().putInt(ctx.getString(R.string.trailIdName), 50)
        // KML coordinates are longitude,latitude,altitude, so 151.1,-33.1 becomes LatLng(-33.1,
        // 151.1); the Point becomes a location, while the LineString and the Polygon both become
        // trails.
        val (screen, dialog) = import("places.kml", kml, """<?xml version="1.0"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Spring</name><description>Fresh</description><Point><coordinates>151.1,-33.1,0</coordinates></Point></Placemark>
            <Placemark><name>Track</name><ExtendedData><SchemaData><SimpleData name="Author">Ann</SimpleData><SimpleData name="Note"/>
            </SchemaData></ExtendedData><LineString><coordinates>151.0,-33.0,0 151.01,-33.01,0</coordinates></LineString></Placemark>
            <Placemark><name>Lease</name><Polygon><outerBoundaryIs><LinearRing><coordinates>
            150.0,-30.0,0 150.1,-30.0,0 150.0,-30.0,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
            </Document></kml>""")
        assertTrue(dialog.message.startsWith("3 $read KML file."))
        val (trails, locations) = TestSupport.stored()
        assertEquals(listOf(listOf(51, "Spring", "Fresh", LatLng(-33.1, 151.1))), locations.map { listOf(it.id, it.title, it.descr, it.position) })
        // ExtendedData becomes the description as "name: value" lines, and the empty Note element
        // adds no line; the polygon's ring keeps its closing point, giving three points.
        assertEquals(listOf(listOf(52, "Track", "Author: Ann\n", listOf(LatLng(-33.0, 151.0), LatLng(-33.01, 151.01))),
            listOf(53, "Lease", "", listOf(LatLng(-30.0, 150.0), LatLng(-30.0, 150.1), LatLng(-30.0, 150.0)))),
            trails.map { listOf(it.trailId, it.trailName, it.trailDescription, it.points) })
        assertEquals(54, MapUtils.nextImportId(ctx))
        returnsToMain(screen, dialog)
        // An unclosed document gives the generic read error rather than a partial count.
        assertEquals("Error occurred while reading the KML file.", import("bad.kml", kml, "<kml><Placemark>").second.message)

        // a bad coordinate stops the reading and leaves the database free
        assertEquals("Error occurred while reading the KML file.", import("bad2.kml", kml,
            "<kml><Placemark><Point><coordinates>151.1,abc,0</coordinates></Point></Placemark></kml>").second.message)
        assertEquals(0, TrailDatabase().open(ctx, false))

        // the app's own KML reads back with its names as written
        val own = Trail.styleDefinitions().apply { addAll(Location2(1, "Quarry", "Basalt", null, -33.0, 151.0).toKml()); add(Trail.closingTag()) }
        import("own.kml", kml, own.joinToString(""))
        // The stored location is found by a substring of its title, so the check holds whatever id
        // it is given.
        assertEquals("Quarry" to "Basalt", TestSupport.stored().second.single { "Quarry" in it.title }.let { it.title to it.descr })
    }

    @Test fun csvOfLocationsOrOfTrailsIsImportedAndABadHeaderRejected() {
        // Quoted and bare fields are both read, and a quoted comma stays inside the description; a
        // repeated id in a locations file still gives two locations, and the second row, which has
        // no colour field, falls back to FF69B4.
        val (screen, dialog) = import("locns.csv", "text/csv", "id,title,descr,longitude,latitude,colour\n" +
            "\"9\",\"Cave\",\"Dark, deep\",\"150.5\",\"-32.5\",\"000000\"\n9,Hut,,150.6,-32.6\n")
        assertTrue(dialog.message.startsWith("2 $read CSV file."))
        returnsToMain(screen, dialog)
        // A speed column makes this a trails file: rows are grouped by id, so ids 7 and 8 give two
        // trails, the first with two points and speeds 1.5 and 2.0. It is sent as a share with the
        // text/comma-separated-values type.
        assertTrue(import("trails.csv", "text/comma-separated-values", "id,title,descr,longitude,latitude,speed,srid\n" +
            "7,Loop,Round,150.0,-30.0,1.5, 4326\n7,,,150.1,-30.1,2.0, 4326\n8,Spur,,150.2,-30.2,0, 4326\n", share = true).second.message.startsWith("2 $read"))
        // a sixth column of srid is no colour
        assertTrue(import("srid.csv", "text/csv", "id,title,descr,longitude,latitude,srid\n1,Well,,150.7,-32.7,4326\n").second.message.startsWith("1 $read"))
        // In order: a header with name instead of title, a five-column header with no rows, an
        // empty file, and a longitude that is not a number.
        for (bad in listOf("id,name,descr,longitude,latitude,colour\n1,a,b,1,2,c\n", "id,title,descr,longitude,latitude\n", "",
                "id,title,descr,longitude,latitude,colour\n1,a,b,east,2,c\n"))
            assertEquals(badCsv, import("bad.csv", "text/csv", bad).second.message)
        assertEquals(0, TrailDatabase().open(ctx, false))
        val (trails, locations) = TestSupport.stored()
        // The ids in the CSV files (9, 7, 8, 1) are not kept; stored ids run 1001 to 1005 in
        // import order, and locations and trails draw on the same sequence.
        assertEquals(listOf(listOf(1001, "Cave", "Dark, deep", "000000", LatLng(-32.5, 150.5)), listOf(1002, "Hut", "", "FF69B4", LatLng(-32.6, 150.6)),
            listOf(1005, "Well", "", "FF69B4", LatLng(-32.7, 150.7))),
            locations.map { listOf(it.id, it.title, it.descr, it.label, it.position) })
        assertEquals(listOf(listOf(1003, "Loop", "Round", listOf(LatLng(-30.0, 150.0), LatLng(-30.1, 150.1)), listOf(1.5f, 2f)),
            listOf(1004, "Spur", "", listOf(LatLng(-30.2, 150.2)), listOf(0f))),
            trails.map { listOf(it.trailId, it.trailName, it.trailDescription, it.points, it.speeds) })
        // Dropping the cached database and putting a directory where the sqlite file was makes the
        // next connection fail.
        MainActivity.trailDatabase = null
        File(MapUtils.getMapFolder("trails", ctx), "trails.sqlite").run { delete(); mkdir() }
        // The content "id" alone would be a bad CSV, so getting the connection message shows the
        // database is reached before the content is judged.
        assertEquals("Error occurred when connecting the trails/locations database.", import("d.csv", "text/csv", "id").second.message)
    }

    @Test fun mbtilesAndGeojsonAreKnownByTheirFirstBytesAndSavedInTheirFolders() {
        // A real mbtiles file with one tile; it is imported as octet-stream, so only its content
        // can mark it as mbtiles.
        val tiles = TestSupport.writeMbtiles(File(ctx.cacheDir, "src.mbtiles"), mapOf("name" to "Area"),
            mapOf(Triple(0, 0, 0) to TestSupport.tileImage(Color.RED, Color.BLUE))).readBytes()
        var (screen, dialog) = import("area.mbtiles", "application/octet-stream", tiles)
        assertEquals("Mbtiles file 'area.mbtiles' imported", dialog.message)
        // The bytes are copied unchanged, under the name they arrived with, into the maps folder.
        assertArrayEquals(tiles, File(TestSupport.mapsDir(), "area.mbtiles").readBytes())
        returnsToMain(screen, dialog)
        assertTrue(MainActivity.spinnersNeedReload)

        // The leading spaces check that whitespace before the opening brace does not hide JSON
        // content. A file named "upload" with a generic type is not saved under its own name; the
        // screen asks for a layer name instead.
        val json = "  {\"type\":\"FeatureCollection\",\"features\":[]}"
        import("upload", "application/x-binary", json).let { (s, d) -> screen = s; dialog = d }
        assertTrue(dialog.message.startsWith("Type a name for the new data layer."))
        (shadowOf(dialog).view as EditText).setText("My layer!")
        returnsToMain(screen, dialog, AlertDialog.BUTTON_POSITIVE)
        // The typed name is turned into a file name: the space becomes an underscore and the "!"
        // is dropped, giving My_layer.geojson.
        assertEquals(json, File(TestSupport.featuresDir(), "My_layer.geojson").readText())
        assertFalse(File(TestSupport.featuresDir(), "imported.geojson").exists())
        // A file that arrives with a .geojson name is saved under that name, with no prompt.
        assertEquals("Geojson file 'layer.geojson' imported", import("layer.geojson", "application/vnd.geo+json", json).second.message)

        // Content that starts like JSON but does not parse is reported as bad geojson, while text
        // that matches neither format gets the unrecognised message.
        assertEquals("File is not a valid geojson file.", import("b.geojson", "application/octet-stream", "{ \"type\": not json at all").second.message)
        assertEquals("File is not recognised as either Geojson or Mbtiles",
            import("c.bin", "application/octet-stream", "plain text, neither of the two").second.message)
    }
}
