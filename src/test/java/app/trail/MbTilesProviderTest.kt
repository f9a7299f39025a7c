/*
 * Tests MbTilesProvider against small tile databases written during the test. It covers tile reads
 * with the row flip and zoom limits, overzoom by cropping a parent tile, a second schema with an
 * info table, and UTFGrid lookups rendered through a mustache-style template. It also checks that
 * encrypted files open only with their stored entitlements. Most tests open the flat file, fetch
 * tile (7, 4) at zoom 3 and then query points inside that tile.
 */
package app.trail

import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileProvider
import net.sqlcipher.database.SQLiteDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.LicenseStore
import solutions.trilobite.geologymapslibrary.SubscrSimpleActivity
import solutions.trilobite.geologymapslibrary.TestSupport
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MbTilesProviderTest {
    private val ctx get() = TestSupport.context
    /**
     * Two-colour tiles in PNG and JPEG, in which the tests below find blue at the top-left and
     * green at the bottom-right.
     */
    private val png = TestSupport.tileImage(Color.GREEN, Color.BLUE)
    private val jpeg = TestSupport.tileImage(Color.GREEN, Color.BLUE, Bitmap.CompressFormat.JPEG)
    /**
     * The teaser section gives name and age split by <br/>; the full section also asks for ROCK,
     * which the feature data lacks.
     */
    private val template = "{{#__teaser__}}{{NAME}}<br/>{{AGE}}{{/__teaser__}}{{#__full__}}<b>{{NAME}}</b> {{AGE}} {{ROCK}}{{/__full__}}"

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Metadata sets zooms 2 to 3, bounds as west, south, east, north with uneven spacing, and the
     * template; the PNG sits at (7, 4) and the JPEG at (6, 4), both at zoom 3. In UTFGrid encoding
     * a space is key index 0 and '!' is index 1. So the grid's top row maps to the empty key and
     * the other rows to key "1", whose data is Granite and Devonian.
     */
    private fun flatFile(name: String = "Test map", gridKeys: String = "[\"\",\"1\"]"): File =
        TestSupport.writeMbtiles(File(TestSupport.mapsDir(), "flat.mbtiles"),
            mapOf("name" to name, "minzoom" to "2", "maxzoom" to "3", "bounds" to "140, -40, 150,-30", "template" to template),
            mapOf(Triple(3, 7, 4) to png, Triple(3, 6, 4) to jpeg),
            mapOf(Triple(3, 7, 4) to "{\"grid\":[\"    \",\"!!!!\",\"!!!!\",\"!!!!\"],\"keys\":$gridKeys}"),
            mapOf(Pair(Triple(3, 7, 4), 1) to "{\"NAME\":\"Granite\",\"AGE\":\"Devonian\"}"))

    /**
     * openFile returns 0 on success; the other codes are checked in the last test.
     */
    private fun open(file: File) = MbTilesProvider().also { assertEquals(0, it.openFile(file.path, ctx)) }

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test
    fun flatSchemaReadsTilesWithRowFlipAndMetadata() {
        val provider = open(flatFile())
        assertArrayEquals(png, provider.getTile(7, 4, 3).data)
        // without the TMS flip the same row number holds nothing
        assertSame(TileProvider.NO_TILE, provider.getTile(7, 3, 3))
        // The bounds text in west, south, east, north order becomes southwest (-40, 140) and
        // northeast (-30, 150).
        assertEquals(LatLngBounds(LatLng(-40.0, 140.0), LatLng(-30.0, 150.0)), provider.getBounds())
        assertTrue(provider.isZoomSupported(2) && provider.isZoomSupported(3) && !provider.isZoomSupported(4))
        // Zoom 1 is below minzoom 2.
        assertSame(TileProvider.NO_TILE, provider.getTile(3, 2, 1))
        provider.close()
        // After close, every request gives NO_TILE.
        assertSame(TileProvider.NO_TILE, provider.getTile(7, 4, 3))
    }

    @Test
    fun overzoomCropsAndScalesUpToThreeLevelsThenFallsBack() {
        val provider = open(flatFile())
        // zoom 4: the four children of tile (7,4); the top-left one is the blue quarter, grown
        val topLeft = provider.getTile(14, 8, 4).data
        // Bytes 1 to 3 of a PNG signature spell "PNG", so a PNG parent gives a PNG child.
        assertEquals("PNG", String(topLeft, 1, 3))
        val bitmap = decode(topLeft)
        // The quarter is scaled back up to the full 256 pixels.
        assertEquals(256, bitmap.width)
        assertEquals(Color.BLUE, bitmap.getPixel(5, 5))
        assertEquals(Color.BLUE, bitmap.getPixel(250, 250))
        assertEquals(Color.GREEN, decode(provider.getTile(15, 9, 4).data).getPixel(5, 5))
        // zoom 6 (maxzoom + 3): child (56..63, 32..39); (63, 39) is the green bottom-right corner
        assertEquals(Color.GREEN, decode(provider.getTile(63, 39, 6).data).getPixel(128, 128))
        // a JPEG parent stays JPEG
        val fromJpeg = provider.getTile(12, 8, 4).data
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, fromJpeg[0].toInt() and 0xFF)
        assertEquals(0xD8, fromJpeg[1].toInt() and 0xFF)
        // beyond three levels: the fallback tile
        val fallback = provider.getTile(112, 64, 7)
        assertTrue(fallback !== TileProvider.NO_TILE && fallback.data.isNotEmpty())
    }

    @Test
    fun infoSchemaIsDetectedWithInvertedZoomAndNoFlip() {
        val file = File(TestSupport.mapsDir(), "info.sqlitedb")
        val db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)
        // An info table holds the zoom limits, and tiles are keyed by x, y and z instead of the
        // MBTiles layout.
        db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER)")
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, image BLOB)")
        db.execSQL("INSERT INTO info VALUES (14, 15)")
        db.execSQL("INSERT INTO tiles VALUES (7, 4, 14, ?)", arrayOf(png))
        db.close()
        val provider = open(file)
        // The tile stored at z 14 is served at zoom 3, so zoom is read as 17 minus z, and y 4 is
        // read without a flip; stored zooms 14 to 15 thus become 2 to 3.
        assertArrayEquals(png, provider.getTile(7, 4, 3).data)
        assertTrue(provider.isZoomSupported(2) && !provider.isZoomSupported(4))
        // This schema has no grid, so there is no description.
        assertNull(provider.getDescription(LatLng(-35.0, 145.0)))
        // The south edge is the bottom of row 4 at zoom 3, which is the latitude where row 5
        // begins.
        assertEquals(MbTilesProvider.tileYToLat(5, 3), provider.getBounds()!!.southwest.latitude, 1e-9)
    }

    @Test
    fun teaserSplitsIntoTitleAndSnippetAndFullTemplateRenders() {
        val provider = open(flatFile())
        // Fetching the covering tile first, as every lookup test here does.
        provider.getTile(7, 4, 3)
        val place = LatLng(-35.0, 145.0)
        // The teaser "Granite<br/>Devonian" is split at <br/> into title and snippet.
        assertArrayEquals(arrayOf("Granite", "Devonian"), provider.getTeaserParts(place))
        // only the full section renders there, and a key the feature lacks shows "n/a"
        assertEquals("<b>Granite</b> Devonian n/a", provider.getDescription(place))
        // the top row of the grid holds no feature
        assertNull(provider.getTeaserParts(LatLng(-5.0, 145.0)))
        // one key that is the empty string: the tile has no features
        val empty = open(flatFile(gridKeys = "[\"\"]"))
        empty.getTile(7, 4, 3)
        assertNull(empty.getTeaserParts(place))
    }

    @Test
    fun noTemplateOrACutGridGivesNoDescription() {
        val file = flatFile()
        val place = LatLng(-35.0, 145.0)
        fun edit(sql: String) = android.database.sqlite.SQLiteDatabase.openDatabase(file.path, null, 0).apply { execSQL(sql); close() }
        // Removes the template row, so lookups give null even though the grid is intact.
        edit("DELETE FROM metadata WHERE name = 'template'")
        val untemplated = open(file)
        untemplated.getTile(7, 4, 3)
        assertNull(untemplated.getTeaserParts(place))
        assertNull(untemplated.getDescription(place))

        // Cuts the grid JSON to its first eight characters so that it no longer parses.
        edit("UPDATE grids SET grid = substr(grid, 1, 8)")
        val cut = open(file)
        cut.getTile(7, 4, 3)
        // Starts non-null, so a lookup still stuck after five seconds leaves it non-null and fails
        // the check.
        var answer: Any? = "still running"
        // A daemon thread, so a hang cannot keep the test JVM alive.
        Thread { answer = cut.getDescription(place) }.apply { isDaemon = true; start(); join(5000) }
        assertNull(answer)
    }

    @Test
    fun keyedFileOpensOnlyWithItsEntitlement() {
        SubscrSimpleActivity.initSkus()
        // A missing file gives -2.
        assertEquals(-2, MbTilesProvider().openFile(File(TestSupport.mapsDir(), "gone.mbtiles").path, ctx))

        val file = flatFile(name = "VIC gold")
        SQLiteDatabase.markEncryptedForTest(file.path)
        // An encrypted file named "VIC gold" without its entitlement gives -3.
        assertEquals(-3, MbTilesProvider().openFile(file.path, ctx))
        // Storing true under goldVicSku in the "test" store lets the same file open and report
        // itself keyed.
        LicenseStore(ctx, "test").edit().putBoolean(SubscrSimpleActivity.goldVicSku, true)
        val provider = MbTilesProvider()
        assertEquals(0, provider.openFile(file.path, ctx))
        assertTrue(provider.isKeyed())

        val unlisted = flatFile(name = "Some free map")
        SQLiteDatabase.markEncryptedForTest(unlisted.path)
        // An encrypted file whose name matches no entitlement still opens with 0.
        assertEquals(0, MbTilesProvider().openFile(unlisted.path, ctx))
    }
}
