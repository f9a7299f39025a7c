/*
 * Tests TrailDatabase on trails.sqlite in the trails map folder. It covers the codes open returns
 * for a file in the folder's place, an older location table, a coord table without the expected
 * columns, and a directory in the file's place. It also covers inserts, updates, deletes and
 * ranged loads of trails, their points and locations, and the GeoJSON and KML text of Trail and
 * Location2.
 */
package app.trail

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element
import solutions.trilobite.geologymapslibrary.TestSupport
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class TrailDatabaseTest {
    private val ctx get() = TestSupport.context
    /**
     * A getter, so the folder is looked up afresh after each reset.
     */
    private val file get() = File(MapUtils.getMapFolder("trails", ctx), "trails.sqlite")

    @Before fun setUp() = TestSupport.reset()

    /**
     * Writes raw SQL straight to the file to build schemas that open must cope with.
     */
    private fun sql(vararg statements: String) =
        SQLiteDatabase.openOrCreateDatabase(file, null).run { statements.forEach(::execSQL); close() }

    @Test fun openMakesFolderAndTablesOrReturnsItsErrorCode() {
        val folder = file.parentFile!!
        folder.deleteRecursively()
        // A plain file where the folder should be; open still returns 0.
        folder.writeText("a file in the folder's place")
        assertEquals(0, TrailDatabase().open(ctx, true))
        file.delete()
        // An older location table that has no label column.
        sql("CREATE TABLE location (id INTEGER PRIMARY KEY, title TEXT, descr TEXT, longitude REAL, latitude REAL)",
            "INSERT INTO location VALUES (4, 'Old', '', 150.0, -30.0)")
        val old = TrailDatabase()
        assertEquals(0, old.open(ctx, true))
        old.insertLocation(5, "New", "", "000000", LatLng(-31.0, 151.0))
        val locations = ArrayList<Location2>().also { old.loadLocations(it, 0, 9); old.close() }
        // The old row comes back with label FF69B4, and the new one with the label it was given.
        assertEquals(listOf("4 Old FF69B4", "5 New 000000"), locations.map { "${it.id} ${it.title} ${it.label}" })
        file.delete()
        // A coord table lacking the expected columns gives -3 with the flag true and 0 with it
        // false.
        sql("CREATE TABLE coord (x INTEGER)")
        assertEquals(-3, TrailDatabase().open(ctx, true))
        assertEquals(0, TrailDatabase().open(ctx, false))
        file.delete()
        // A directory in the database file's place gives -2.
        file.mkdir()
        assertEquals(-2, TrailDatabase().open(ctx, true))
    }

    @Test fun insertsUpdatesDeletesAndLoadsOverAnIdRange() {
        val db = TrailDatabase().apply { open(ctx, true) }
        for (id in 1..3) {
            db.insertTrail(id, "T$id", "")
            db.insertLocation(id, "L$id", "", "000000", LatLng(-30.0 - id, 150.0))
        }
        // points of different trails interleaved, as when an older trail is extended later
        for (k in 0..1) for (id in 1..3) db.insertCoord(id, LatLng(-30.0 - k, 150.0 + id), id + k.toDouble())
        db.updateTrail(2, "Two", "second")
        db.updateLocation(2, "Loc two", "x", "FFFFFF")
        // Deleting trail 1 also removes its coord rows, which is checked at the end.
        db.deleteTrail(1)
        db.deleteLocation(1)
        // Trail 2 is inside the loaded range and Trail 9 is outside it.
        val trails = mutableListOf(Trail(2), Trail(9))
        db.loadTrails(trails, 1, 3)
        // Entries outside the range stay put, and those inside are replaced and appended in id
        // order; deleted trail 1 is absent. Points and speeds come back in insertion order despite
        // the interleaving.
        assertEquals(listOf("9", "2 Two second [lat/lng: (-30.0,152.0), lat/lng: (-31.0,152.0)] [2.0, 3.0]",
            "3 T3  [lat/lng: (-30.0,153.0), lat/lng: (-31.0,153.0)] [3.0, 4.0]"),
            trails.map { if (it.trailId == 9) "9" else "${it.trailId} ${it.trailName} ${it.trailDescription} ${it.points} ${it.speeds}" })
        val locations = mutableListOf(Location2(2, "stale", "", null, 0.0, 0.0), Location2(9, "kept", "", null, 0.0, 0.0))
        db.loadLocations(locations, 1, 2)
        // Location 2's latitude is -30 - 2 = -32.
        assertEquals(listOf("9 kept", "2 Loc two x FFFFFF -32.0"),
            locations.map { if (it.id == 9) "9 kept" else "${it.id} ${it.title} ${it.descr} ${it.label} ${it.position.latitude}" })
        db.close()
        val raw = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(0L, DatabaseUtils.queryNumEntries(raw, "coord", "trailid = 1"))
        raw.close()
    }

    @Test fun trailAndLocationWriteGeoJsonAndKmlText() {
        val trail = Trail(7).apply {
            // A name with XML special characters, checking escaping in KML and its absence in
            // GeoJSON.
            trailName = "A & <B>"
            // Speeds 1, 1 and 5 along three points 0.01 degree apart.
            for ((i, speed) in listOf(1f, 1f, 5f).withIndex()) addPoint(LatLng(-33.0 - i / 100.0, 151.0 + i / 100.0), speed)
        }
        val location = Location2(8, "Tom's \"spot\"", "x < y", null, -33.5, 151.5)
        val line = JSONObject(trail.toGeoJson().joinToString(""))
        // The id is written as a string and the title is left unescaped.
        assertEquals("{\"id\":\"7\",\"title\":\"A & <B>\",\"descr\":\"\"}", line.getJSONObject("properties").toString())
        // GeoJSON puts longitude before latitude, and whole numbers print without a decimal part.
        assertEquals("[[151,-33],[151.01,-33.01],[151.02,-33.02]]", line.getJSONObject("geometry").getJSONArray("coordinates").toString())
        val point = JSONObject(location.toGeoJson().joinToString(""))
        assertEquals("Tom's \"spot\" x < y", point.getJSONObject("properties").run { getString("title") + " " + getString("descr") })
        assertEquals("Point [151.5,-33.5]", point.getJSONObject("geometry").run { getString("type") + " " + getJSONArray("coordinates") })

        // A GoogleMap built through its private View constructor so that addToMap can run here.
        val map = GoogleMap::class.java.getDeclaredConstructor(View::class.java).apply { isAccessible = true }.newInstance(View(ctx))
        trail.addToMap(map)
        val kml = (Trail.styleDefinitions() + trail.toKml() + location.toKml() + Trail.closingTag()).joinToString("")
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml.byteInputStream())
        fun texts(tag: String) = doc.getElementsByTagName(tag).let { n -> (0 until n.length).map { n.item(it).textContent.trim() } }
        // The document parses and the names come back intact, in document order.
        assertEquals(listOf("Aus Geology Travel Maps", "A & <B>", "Walk", "Drive", "Tom's \"spot\""), texts("name"))
        assertEquals(listOf("x < y"), texts("description"))
        // Trail coordinates have seven decimals and split into two blocks at the speed change; the
        // first block starts at the first point and the second ends at the last.
        assertEquals("151.0000000,-33.0000000,0", texts("coordinates")[0].lines().first())
        assertEquals("151.0200000,-33.0200000,0", texts("coordinates")[1].lines().last())
        // Location coordinates are printed without padding.
        assertEquals("151.5,-33.5,0", texts("coordinates")[2])
        val styles = doc.getElementsByTagName("*").let { n -> (0 until n.length).map { (n.item(it) as Element).getAttribute("id") } }
        // Every styleUrl refers to an id defined in the same document.
        assertEquals(emptyList<String>(), texts("styleUrl").map { it.removePrefix("#") } - styles.toSet())
    }
}
