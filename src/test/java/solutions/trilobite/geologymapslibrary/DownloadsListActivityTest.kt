/*
 * LoopbackListServer serves fixed bodies by path on the host and port of the app's list URL. Its
 * waitUntil polls while idling the main looper, which is how the download tests wait for
 * background work. DownloadsListActivityTest serves JSON lists from it and checks how
 * DownloadsListActivity shows them: row texts, and install state from comparing local file size
 * with the listed bytes. It also checks the section of unlisted local files, what a tap starts,
 * removal through a confirmation dialog with its effect on MainActivity's current files, and the
 * toast when no list arrives.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import prefs.LicenseStore
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/**
 * Loopback HTTP server for the download tests, answering GET and HEAD by path (404 for others),
 * on the host and port that the app's download-list setting names (this machine).
 */
internal class LoopbackListServer(private val files: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Taken from url_au_maps so the app's own list requests reach this server.
     */
    private val setting = URL(RuntimeEnvironment.getApplication().getString(R.string.url_au_maps))
    private val server = HttpServer.create(InetSocketAddress(setting.host, setting.port), 0)

    init {
        // One context for "/" catches every path; only the path is matched, so query strings are
        // ignored.
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 tells HttpServer there is no body, as for 404s and HEAD; otherwise
            // the body's exact length is sent.
            ex.sendResponseHeaders(if (body == null) 404 else 200,
                if (body == null || ex.requestMethod == "HEAD") -1 else body.size.toLong())
            ex.responseBody.use { if (body != null && ex.requestMethod != "HEAD") it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** Idles the main looper, where background threads deliver, until [done] holds (20 s at most). */
        fun waitUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            // done is tested after each idle, so a condition already true returns at once;
            // otherwise it sleeps 20 ms between tries and fails with an IllegalStateException
            // reading timed out.
            while (true) {
                TestSupport.idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadsListActivityTest {
    private var server: LoopbackListServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * The tile image is always served at /t.png so thumbnails load, and it would replace a
     * caller's own /t.png, since the right side of + wins.
     */
    private fun serve(vararg files: Pair<String, String>) {
        server = LoopbackListServer(files.associate { it.first to it.second.toByteArray() } +
            ("/t.png" to TestSupport.tileImage(Color.RED, Color.BLUE)))
    }

    /**
     * One list entry in JSON; bytes is sent as a string, and the url and thumbnail point at the
     * loopback server.
     */
    private fun row(name: String, type: String, file: String, bytes: Int = 1024) =
        """{"name":"$name","description":"About $name","type":"$type","url":"http://localhost:8765/m/$file",
           "bytes":"$bytes","created":"2024","thumbnail":"http://localhost:8765/t.png"}"""

    private fun open(intent: Intent = Intent(app, DownloadsListActivity::class.java)): DownloadsListActivity {
        val activity = Robolectric.buildActivity(DownloadsListActivity::class.java, intent).setup().get()
        // A set adapter means the list was fetched and parsed.
        LoopbackListServer.waitUntil { list(activity).adapter != null }
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<ListView>(R.id.list_view_main_maps)

    private fun rows(activity: Activity): List<View> {
        val list = list(activity)
        // Builds a fresh view for each position with no view to reuse, so rows can be read without
        // laying out the ListView.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    private fun texts(row: View) = listOf(R.id.btnTitle1, R.id.btnDetails, R.id.btnOption, R.id.txtOption)
        .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.joinToString("|")

    private fun tap(activity: Activity, position: Int): Intent? {
        list(activity).performItemClick(rows(activity)[position], position, 0)
        // The intent the click started, or null if it started none.
        return shadowOf(app).nextStartedActivity
    }

    private fun colour(row: View) = row.findViewById<TextView>(R.id.btnTitle1).currentTextColor

    @Test
    fun downloadsButtonOpensTheListAndAMapRowStartsItsDownload() {
        serve("/lists/maps.json" to """{"list":[${row("Test_map", "mbtiles", "Test_map.mbtiles")}]}""")
        val main = TestSupport.startMain()
        // Uses up whatever the main screen started, so the next intent read is the one the button
        // starts.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        main.findViewById<Button>(R.id.downloadsButton).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DownloadsListActivity::class.java.name, opened.component!!.className)
        val activity = open(opened)

        // 1024 bytes shows as 1 KB, underscores become spaces, and with no local file the option
        // is INSTALL.
        assertEquals(listOf("Test map|About Test_map|1 KB  2024|INSTALL"), rows(activity).map(::texts))
        val download = tap(activity, 0)!!
        assertEquals(DownloadMapActivity::class.java.name, download.component!!.className)
        assertEquals("http://localhost:8765/m/Test_map.mbtiles", download.dataString)
        assertTrue(download.getBooleanExtra(DownloadMapActivity.EXTRA_FROM_DOWNLOADS, false))
        // Tapping a map row in the top list closes the list.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsShowTheirTypeInstallStateByLocalSizeAndTheUnlistedLocalFiles() {
        // A_map matches its listed 2048 bytes, B_map is smaller than its listed 4096,
        // Faults_.geojson matches its listed 100, and Own_map and Mine are not listed.
        File(TestSupport.mapsDir(), "A_map.mbtiles").writeBytes(ByteArray(2048))
        File(TestSupport.mapsDir(), "B_map.mbtiles").writeBytes(ByteArray(2048))
        File(TestSupport.mapsDir(), "Own_map.mbtiles").writeBytes(ByteArray(2048))
        File(TestSupport.mapsDir(), "NSW_data_layers.mbtiles").writeBytes(ByteArray(1024))
        File(TestSupport.featuresDir(), "Faults_.geojson").writeBytes(ByteArray(100))
        File(TestSupport.featuresDir(), "Mine.geojson").writeBytes(ByteArray(100))
        SubscrSimpleActivity.initSkus()
        serve("/lists/maps.json" to """{"list":[
            {"name":"Geology maps","description":"Downloadable maps","type":"heading"},
            {"name":"More","description":"Lower-level list","type":"json","url":"http://localhost:8765/lists/more.json","thumbnail":"http://localhost:8765/t.png"},
            {"name":"Guide","description":"Web page","type":"webpage","url":"http://localhost:8765/guide","thumbnail":"http://localhost:8765/t.png"},
            ${row("A_map", "mbtiles", "A_map.mbtiles", 2048)}, ${row("B_map", "mbtiles", "B_map.mbtiles", 4096)},
            ${row("C_map", "mbtiles", "C_map.mbtiles")}, ${row("QLD_gold", "mbtiles", "QLD_gold.mbtiles")},
            ${row("Faults.geojson", "geojson", "Faults.geojson", 100)},
            ${row("NSW data layers", "mbtiles", "NSW_data_layers.mbtiles")}]}""")
        val rows = rows(open())

        // Same size shows Installed, a different size UPDATE and no file INSTALL; 100 bytes shows
        // as 0 KB; the listed NSW data layers entry is not among these rows.
        assertEquals(listOf("Geology maps|Downloadable maps", "More|Lower-level list| LIST ", "Guide|Web page| GO ",
            "A map|About A_map|2 KB  2024|Installed", "B map|About B_map|4 KB  2024|UPDATE",
            "C map|About C_map|1 KB  2024|INSTALL", "QLD gold|About QLD_gold|1 KB  2024|INSTALL",
            "Faults|About Faults.geojson|0 KB  2024|Installed",
            "Miscell. downloaded maps|Imported maps & geojson files, and maps downloaded from lower-level lists"),
            rows.take(9).map(::texts))
        // The unlisted section holds local files, NSW data layers included, named without
        // underscores or extension and typed by it; the regex cuts each text from its dd/dd/dddd
        // date onward.
        assertEquals(listOf("NSW data layers|1 KB - MAP", "Own map|2 KB - MAP", "Mine|0 KB - GEOJSON"),
            rows.drop(9).map { texts(it).replace(Regex(" \\d\\d/\\d\\d/\\d{4}.*"), "") })
        assertFalse(rows[0].isEnabled)
        // C map has no local file, so there is nothing to remove.
        assertEquals(View.INVISIBLE, rows[5].findViewById<View>(R.id.btnRemove).visibility)
        // The UPDATE row and the QLD gold row each have their own title colour, and the installed
        // row uses neither.
        assertEquals(listOf(Color.parseColor("#1565C0"), Color.parseColor("#B8860B")), listOf(colour(rows[4]), colour(rows[6])))
        assertTrue(colour(rows[3]) != colour(rows[4]) && colour(rows[3]) != colour(rows[6]))
        val thumbnail = rows[3].findViewById<ImageView>(R.id.btnThumbnail1)
        // The thumbnail is fetched from the server in the background, so this waits for its
        // bitmap.
        LoopbackListServer.waitUntil { (thumbnail.drawable as? BitmapDrawable)?.bitmap != null }
    }

    @Test
    fun rowTapsOpenTheSubListInDescriptionModeOrTheWebPage() {
        File(TestSupport.mapsDir(), "Own_map.mbtiles").writeBytes(ByteArray(1024))
        serve("/lists/maps.json" to """{"list":[
            {"name":"More","description":"Lower-level list","type":"json","url":"http://localhost:8765/lists/more.json","thumbnail":"x"},
            {"name":"Guide","description":"Web page","type":"webpage","url":"http://localhost:8765/guide","thumbnail":"x"}]}""",
            "/lists/more.json" to """{"list":[${row("Faults.geojson", "geojson", "Faults.geojson")},
                ${row("NSW data layers", "mbtiles", "NSW_data_layers.mbtiles")}]}""")
        val top = open()
        // A json row opens the next list and passes its URL in the url extra.
        val subList = tap(top, 0)!!
        assertEquals("http://localhost:8765/lists/more.json", subList.getStringExtra("url"))
        val page = tap(top, 1)!!
        // A webpage row hands its URL to a viewer with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "http://localhost:8765/guide", page.action to page.dataString)
        assertTrue(top.isFinishing)

        val sub = open(subList)
        // The sub-list shows only its own entries: no unlisted section despite Own_map, and Faults
        // is INSTALL with no local file.
        assertEquals(listOf("Faults|About Faults.geojson|1 KB  2024|INSTALL",
            "NSW data layers|About NSW data layers|1 KB  2024|INSTALL"), rows(sub).map(::texts))
        assertEquals(DownloadMapActivity::class.java.name, tap(sub, 0)!!.component!!.className)
        // Unlike the top list, a sub-list stays open after starting a download.
        assertFalse(sub.isFinishing)
    }

    @Test
    fun statewideListShowsTitleModeWithItsOwnHeadingAndNoLocalFiles() {
        File(TestSupport.mapsDir(), "Own_map.mbtiles").writeBytes(ByteArray(1024))
        // A Statewide key instead of list; title fills the details column.
        serve("/lists/maps.json" to """{"Statewide":[{"name":"Skipped","title":"First entry"},
            {"name":"Cobar","title":"Cobar geology","url":"http://localhost:8765/m/Cobar.mbtiles","bytes":"1024","created":"2023"},
            {"name":"Wind","title":"Renewable energy zones","url":"http://localhost:8765/m/Wind.mbtiles","bytes":"1","created":"2023"}]}""")
        val activity = open()

        // A fixed heading stands first, the Skipped and Wind entries are not shown, and Own_map is
        // not appended.
        assertEquals(listOf("Geological Survey of NSW maps|Geological/geophysical phone maps created by the GSNSW",
            "Cobar|Cobar geology|1 KB  2023|INSTALL"), rows(activity).map(::texts))
        val download = tap(activity, 1)!!
        assertEquals("http://localhost:8765/m/Cobar.mbtiles", download.dataString)
        // The thumbnail extra is a fixed one that the entries themselves never give.
        assertEquals("http://thumbnails.example/gsnsw.png", download.getStringExtra("thumbnail"))
    }

    @Test
    fun removeAsksThenDeletesTheFileAndResetsTheLayerThatUsedIt() {
        val map = File(TestSupport.mapsDir(), "A_map.mbtiles").apply { writeBytes(ByteArray(1024)) }
        val overlay = File(TestSupport.mapsDir(), "Own_map.mbtiles").apply { writeBytes(ByteArray(1024)) }
        val feature = File(TestSupport.featuresDir(), "Faults_.geojson").apply { writeText("{}") }
        val template = File(TestSupport.featuresDir(), "Faults_.mustache").apply { writeText("{{name}}") }
        MainActivity.mapFileName = "A_map.mbtiles"
        MainActivity.overlayFileName = "A_map.mbtiles" // the base map shown as its own overlay too
        MainActivity.featureFileName = "Faults_.geojson"
        serve("/lists/maps.json" to """{"list":[${row("A_map", "mbtiles", "A_map.mbtiles")},
            ${row("Faults.geojson", "geojson", "Faults.geojson", 2)}]}""")
        val activity = open()
        // Builds the row at position fresh, clicks its remove button, answers the newest dialog
        // with answer and idles; the row is returned so its updated texts can be read.
        fun remove(position: Int, answer: Int): View {
            val row = list(activity).let { it.adapter.getView(position, null, it) }
            row.findViewById<View>(R.id.btnRemove).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
            TestSupport.idle()
            return row
        }

        remove(0, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(map.exists())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Remove 'A_map.mbtiles' from your "))
        // Accepting deletes the file and turns the row back to INSTALL.
        assertEquals("INSTALL", remove(0, DialogInterface.BUTTON_POSITIVE).findViewById<TextView>(R.id.txtOption).text)
        val baseMap = app.getString(R.string.base_map_file_name)
        // The map in use falls back to the base map file, the overlay showing the same file is
        // cleared to empty, and both reload flags are set.
        assertEquals(listOf(false, baseMap, "", true, true), listOf(map.exists(), MainActivity.mapFileName,
            MainActivity.overlayFileName, MainActivity.pendingReload, MainActivity.spinnersNeedReload))
        // The remembered last map is reset to the base map too.
        assertEquals(baseMap, LicenseStore(app, "").getString(app.getString(R.string.pref_last_map), null))

        MainActivity.overlayFileName = "Own_map.mbtiles"
        // Position 3 is Own_map in the unlisted section, after A_map, Faults and that section's
        // heading.
        remove(3, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(false, ""), listOf(overlay.exists(), MainActivity.overlayFileName))
        // Removing an overlay's file leaves the remembered last map alone.
        assertEquals(baseMap, LicenseStore(app, "").getString(app.getString(R.string.pref_last_map), null))
        // The unlisted row leaves the list, unlike a listed row, which stays as INSTALL.
        assertEquals(3, list(activity).adapter.count)
        remove(1, DialogInterface.BUTTON_POSITIVE)
        // Removing the geojson also removes its template and clears the feature in use.
        assertEquals(listOf(false, false, ""), listOf(feature.exists(), template.exists(), MainActivity.featureFileName))
    }

    @Test
    fun failedFetchShowsItsToast() {
        // Nothing to serve, so the list request gets a 404.
        serve()
        val activity = Robolectric.buildActivity(DownloadsListActivity::class.java).setup().get()
        LoopbackListServer.waitUntil { ShadowToast.getLatestToast() != null }

        assertEquals("No list - maybe you are not connected to the internet?", ShadowToast.getTextOfLatestToast())
        assertEquals(null, list(activity).adapter)
    }
}
