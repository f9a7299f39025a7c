/*
 * Checks the MapUtils helpers under Robolectric: UTM and degree text, sizes, names and labels, and
 * bounds overlap. It also covers map-file discovery and legacy renaming, import and time-stamp
 * IDs, the clipboard, the zoom-banded grid square, resource and XML text, free space and URL
 * probing. Each test first calls TestSupport.reset(). File and map tests work in the folders that
 * TestSupport and MapUtils report.
 */
package app.trail

import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import prefs.LicenseStore
import solutions.trilobite.geologymapslibrary.ImportActivity
import solutions.trilobite.geologymapslibrary.R
import solutions.trilobite.geologymapslibrary.SubscrSimpleActivity
import solutions.trilobite.geologymapslibrary.TestSupport
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class MapUtilsTest {
    /**
     * A getter, so each use reads TestSupport.context afresh instead of a value captured when the
     * test instance was built.
     */
    private val ctx: Context get() = TestSupport.context

    @Before fun setUp() = TestSupport.reset()

    /**
     * Location.distanceBetween writes the distance in metres into the first slot of the array
     * passed to it, which is then returned.
     */
    private fun metres(a: LatLng, b: LatLng) =
        FloatArray(1).also { Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, it) }[0]

    /**
     * Converts a point to UTM text and back, and returns how far the result lands from the start,
     * in metres.
     */
    private fun roundTrip(p: LatLng): Float {
        val (zone, e, n) = MapUtils.latLngToUtmString(p).split(",")
        // Southern strings carry no letter after the zone, as "55" for Melbourne, so anything not
        // ending in N is read as south.
        val letter = if (zone.endsWith("N")) 'N' else 'S'
        // trimEnd('N') leaves the bare zone number, so "30N" becomes 30.
        return metres(p, MapUtils.utmToLatLng(zone.trimEnd('N').toInt(), letter, e.toDouble(), n.toDouble()))
    }

    /**
     * Southern zones print as a bare number and northern ones with a trailing N; both must convert
     * back to within one metre.
     */
    @Test fun utmBothHemispheresAndRoundTripWithinAMetre() {
        val melbourne = LatLng(-37.8136, 144.9631)
        val london = LatLng(51.5, -0.12)
        assertEquals("55,320704,5812911", MapUtils.latLngToUtmString(melbourne))
        assertEquals("30N,699889,5709362", MapUtils.latLngToUtmString(london))
        assertTrue(roundTrip(melbourne) < 1f)
        assertTrue(roundTrip(london) < 1f)
    }

    @Test fun degreesMinutesAndSecondsText() {
        // Half a degree is 30 minutes, printed with four decimals.
        assertEquals("-37° 30.0000'", MapUtils.toDegreesMinutes(-37.5))
        // 0.5125 degree is 30.75 minutes, so 30 minutes and 45 seconds.
        assertEquals("144° 30' 45.00\"", MapUtils.toDegreesMinutesSeconds(144.5125))
        // a southern or western value under one degree keeps its sign
        assertEquals("-0° 30.0000'", MapUtils.toDegreesMinutes(-0.5))
        assertEquals("-0° 30' 45.00\"", MapUtils.toDegreesMinutesSeconds(-0.5125))
    }

    @Test fun sizesNamesAndXmlEscapes() {
        // 1572864 bytes is 1.5 MB yet shows as "1 MB", so the size is cut down, not rounded.
        assertEquals("1 MB", MapUtils.formatFileSize(1572864))
        assertEquals("2 KB", MapUtils.formatFileSize(2048))
        // With a limit of 10 the long name keeps its first six characters and gains " ..", nine
        // characters in all; a name within the limit comes back unchanged.
        assertEquals("abcdef ..", MapUtils.truncateName("abcdefghijklmn", 10))
        assertEquals("short", MapUtils.truncateName("short", 10))
        // All five XML special characters are replaced, and the entities made for the others are
        // not escaped a second time.
        assertEquals("a &amp; b &lt;c&gt; &quot;d&quot; &apos;e&apos;", MapUtils.escapeXml("a & b <c> \"d\" 'e'"))
        // The file name comes from the last path part, or from the name query parameter with
        // ".mbtiles" added and other parameters dropped.
        assertEquals("WA_mines.mbtiles", MapUtils.urlToFileName("http://localhost:8765/maps/WA_mines.mbtiles"))
        assertEquals("WA_mines.mbtiles", MapUtils.urlToFileName("http://localhost:8765/get?name=WA_mines&v=2"))
        assertEquals("WA_mines.mbtiles", MapUtils.urlToFileName("http://localhost:8765/get?name=WA_mines"))
    }

    @Test fun mapLabels() {
        // Underscores become spaces and the extension is dropped.
        assertEquals("WA simple geology", MapUtils.formatMapLabel("WA_simple_geology.mbtiles", 30))
        // Joined words are split before capitals and digits, and the trailing k of 250k becomes K.
        assertEquals("Gold Deposits 250K", MapUtils.formatMapLabel("GoldDeposits250k.mbtiles", 30))
        // At limit 5 a ten-letter name is cut to four letters with no dots; at limit 23 the long
        // name below gives 22 characters ending in " ..".
        assertEquals("abcd", MapUtils.formatMapLabel("abcdefghij", 5))
        assertEquals("abc", MapUtils.formatMapLabel("abc", 30))
        assertEquals("Queensland detailed ..", MapUtils.formatMapLabel("Queensland_detailed_surface_geology.mbtiles", 23))
        assertEquals("", MapUtils.formatMapLabel(null, 30))
    }

    @Test fun boundsOverlapByCornerOrCentre() {
        // The box spans latitudes -30 to -20 and longitudes 140 to 150.
        val box = LatLngBounds(LatLng(-30.0, 140.0), LatLng(-20.0, 150.0))
        // Lies wholly inside the box.
        assertTrue(MapUtils.boundsOverlap(box, LatLngBounds(LatLng(-26.0, 144.0), LatLng(-24.0, 146.0))))
        // Shares only the corner from (-22, 148) to (-20, 150).
        assertTrue(MapUtils.boundsOverlap(box, LatLngBounds(LatLng(-22.0, 148.0), LatLng(-10.0, 160.0))))
        // Lies north-east of the box and apart from it.
        assertFalse(MapUtils.boundsOverlap(box, LatLngBounds(LatLng(-10.0, 151.0), LatLng(-5.0, 160.0))))
    }

    @Test fun specialAndSimpleGeologyMaps() {
        // Gold-deposit and mines maps count as special; a plain state geology map does not.
        assertTrue(MapUtils.isSpecialMap("QLD_gold_deposits.mbtiles"))
        assertTrue(MapUtils.isSpecialMap("WA_mines.mbtiles"))
        assertFalse(MapUtils.isSpecialMap("QLD_geology.mbtiles"))
        assertTrue(MapUtils.isSimpleGeologyMap("SA_simple_geology.mbtiles"))
        assertTrue(MapUtils.isSimpleGeologyMap("NSW_simple_geology.mbtiles"))
        // Only some state prefixes count: XY and NSWX fail, as does a name with text after
        // .mbtiles.
        assertFalse(MapUtils.isSimpleGeologyMap("XY_simple_geology.mbtiles"))
        assertFalse(MapUtils.isSimpleGeologyMap("NSW_simple_geology.mbtiles.old"))
        assertFalse(MapUtils.isSimpleGeologyMap("NSWX_simple_geology.mbtiles"))
    }

    @Test fun mapLockFollowsStoredEntitlements() {
        // Runs before the SKU fields are read below.
        SubscrSimpleActivity.initSkus()
        assertFalse(MapUtils.isMapLocked("WA current tenements", ctx))
        assertTrue(MapUtils.isMapLocked("QLD geology", ctx))
        // Storing true under the WA tenements SKU turns that map's answer from false to true.
        LicenseStore(ctx, "").edit().putBoolean(SubscrSimpleActivity.waTenementsSku, true)
        assertTrue(MapUtils.isMapLocked("WA current tenements", ctx))
    }

    @Test fun importIdsCountUpAndTimeStampIdsFollowTheClock() {
        // Each call returns one more than the last and writes the new value both to
        // ImportActivity.featureCount and to the stored trailIdName integer.
        val first = MapUtils.nextImportId(ctx)
        assertEquals(first + 1, MapUtils.nextImportId(ctx))
        assertEquals(first + 1, ImportActivity.featureCount)
        assertEquals(first + 1, LicenseStore(ctx, "").getInt(ctx.getString(R.string.trailIdName), 0))
        // Seconds since the epoch less 999000000; a difference of one is allowed in case the
        // second ticks over between the two readings.
        val expected = System.currentTimeMillis() / 1000 - 999000000
        assertTrue(Math.abs(MapUtils.timeStampId() - expected) <= 1)
    }

    @Test fun mapFoldersListFindLabelAndIndex() {
        // In this setup refreshMapDirs yields exactly one folder, which is created here so files
        // can be written into it.
        val dir = MapUtils.refreshMapDirs(ctx).single().apply { mkdirs() }
        // Only lower-case .mbtiles and .sqlitedb files are listed, so c.MBTILES and d.txt are left
        // out.
        for (name in listOf("b.sqlitedb", "A.mbtiles", "c.MBTILES", "d.txt")) File(dir, name).writeText("x")
        // A directory with a map extension, which is neither listed nor found.
        File(dir, "e.mbtiles").mkdir()
        assertEquals(listOf("A.mbtiles", "b.sqlitedb"), MapUtils.listMapFiles(ctx).map { it.name })
        assertEquals(File(dir, "A.mbtiles"), MapUtils.findMapFile(ctx, "A.mbtiles"))
        assertNull(MapUtils.findMapFile(ctx, "e.mbtiles"))
        assertNull(MapUtils.findMapFile(ctx, "z.mbtiles"))
        // A path inside the folder is labelled as internal storage; a path elsewhere gets null.
        assertEquals(ctx.getString(R.string.storage_internal), MapUtils.getMapDirLabel(ctx, "$dir/A.mbtiles"))
        assertNull(MapUtils.getMapDirLabel(ctx, "/elsewhere/A.mbtiles"))
        // Gives the folder's position in the folder list, or -1 for an unknown path.
        assertEquals(0, MapUtils.indexOfMapDir(ctx, dir.toString()))
        assertEquals(-1, MapUtils.indexOfMapDir(ctx, "/elsewhere"))
    }

    @Test fun legacyGeologyMapsAreRenamedOnce() {
        val dir = TestSupport.mapsDir()
        // Written under the old state geology name; the first call moves it to the simple_geology
        // name and keeps its contents.
        File(dir, "TAS_geology.mbtiles").writeText("old")
        val store = LicenseStore(ctx, "")
        MapUtils.renameLegacyGeologyMaps(ctx, store, store.edit())
        assertEquals("old", File(dir, "TAS_simple_geology.mbtiles").readText())
        assertFalse(File(dir, "TAS_geology.mbtiles").exists())
        // A legacy-named file that appears after the first call is left in place by the second.
        File(dir, "VIC_geology.mbtiles").writeText("new")
        MapUtils.renameLegacyGeologyMaps(ctx, store, store.edit())
        assertTrue(File(dir, "VIC_geology.mbtiles").exists())
    }

    @Test fun copyFileCopiesAllBytesAndFailsForAMissingSource() {
        // 3000 bytes of a repeating 0 to 255 pattern, so any dropped or reordered chunk shows up
        // in the comparison.
        val src = File(ctx.cacheDir, "src.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val dst = File(ctx.cacheDir, "dst.bin")
        MapUtils.copyFile(src, dst)
        assertTrue(src.readBytes().contentEquals(dst.readBytes()))
        // A missing source makes copyFile throw an IOException.
        assertTrue(runCatching { MapUtils.copyFile(File(ctx.cacheDir, "none"), dst) }.exceptionOrNull() is IOException)
    }

    @Test fun copyToClipboardSetsTheLabelledText() {
        // The label and the text end up in the system clipboard's primary clip.
        MapUtils.copyToClipboard("55,320704,5812911", "UTM", ctx)
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("UTM", clip.description.label)
        assertEquals("55,320704,5812911", clip.getItemAt(0).text)
    }

    @Test fun gridSquareShrinksWithZoomBand() {
        // A live map from a started main screen, because the grid size depends on the camera zoom.
        val map = TestSupport.map(TestSupport.startMain())
        val centre = LatLng(-27.0, 153.0)
        // Moves the camera to the zoom, builds the square around the centre and returns its width
        // in degrees of longitude.
        fun side(zoom: Float): Double {
            map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
            val points = MapUtils.createGridPolyline(centre).points
            // A closed square: four corners with the first repeated at the end.
            assertEquals(5, points.size)
            assertEquals(points.first(), points.last())
            return points[1].longitude - points[0].longitude
        }
        // Zoom 10 gives 0.006 degrees, zooms 12 to 15 give 0.0006 and zoom 17 gives 0.00006, a
        // tenth per band.
        assertEquals(0.006, side(10f), 1e-7)
        assertEquals(0.0006, side(12f), 1e-8)
        assertEquals(0.0006, side(15f), 1e-8)
        assertEquals(0.00006, side(17f), 1e-9)
    }

    @Test fun appStringsByNameAndUnknownNamesThrow() {
        // Looks up a string resource by its resource name.
        assertEquals(ctx.getString(R.string.app_name), MapUtils.getAppString(ctx, "app_name"))
        assertTrue(runCatching { MapUtils.getAppString(ctx, "no_such_string") }.exceptionOrNull() is Resources.NotFoundException)
    }

    @Test fun xmlChildAndNodeText() {
        // Covers plain text, CDATA, a comment before text and an empty element, with a missing
        // child tried below.
        val xml = "<p><name>Gold</name><descr><![CDATA[a <b>]]></descr><c><!--x-->after</c><empty/></p>"
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement
        assertEquals("Gold", MapUtils.getXmlChildText("name", root))
        // CDATA content comes back as raw, unescaped text.
        assertEquals("a <b>", MapUtils.getXmlChildText("descr", root))
        // The comment is skipped and the text after it is returned.
        assertEquals("after", MapUtils.getXmlChildText("c", root))
        assertEquals("", MapUtils.getXmlChildText("empty", root))
        assertEquals("", MapUtils.getXmlChildText("missing", root))
        assertEquals("Gold", MapUtils.getNodeText(root.getElementsByTagName("name").item(0)))
        // getNodeText on <c> gives "" where getXmlChildText gave "after", so the two read a node's
        // text differently.
        assertEquals("", MapUtils.getNodeText(root.getElementsByTagName("c").item(0)))
        assertEquals("", MapUtils.getNodeText(null))
    }

    @Test fun availableSpaceInMegabytes() {
        // Registers total, free and available block counts; 262144 available blocks of
        // Robolectric's 4096-byte block make 1073741824 bytes, or 1024 MB.
        ShadowStatFs.registerStats("/data/maps", 1000000, 300000, 262144)
        assertEquals(1024L, MapUtils.getAvailableSpaceMb("/data/maps"))
    }

    @Test fun urlExistsOnlyForAnOkAnswer() {
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val code = when (ex.requestURI.path) { "/ok" -> 200; "/moved" -> 302; else -> 404 }
            // The 302 answer points at /ok, yet urlExists still gives false for /moved.
            if (code == 302) ex.responseHeaders.add("Location", "/ok")
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(code, -1); ex.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            assertTrue(MapUtils.urlExists("$base/ok"))
            assertFalse(MapUtils.urlExists("$base/missing"))
            assertFalse(MapUtils.urlExists("$base/moved"))
        } finally { server.stop(0) }
        // Once the server is stopped, the refused connection yields false instead of an exception.
        assertFalse(MapUtils.urlExists("$base/ok"))
    }
}
