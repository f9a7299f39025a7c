/*
 * Helpers shared by the Robolectric tests. reset, called from each @Before, returns static state
 * on MainActivity, SubscrSimpleActivity and several other classes to its starting values, so each
 * test begins like a fresh install. startMain stores the main screen's ActivityController in main,
 * and backToMain reuses it, so startMain must come first. stored reads back the trail database,
 * and the remaining helpers create folders, tile images, deflated text and MBTiles files for tests
 * that load maps.
 */
package solutions.trilobite.geologymapslibrary

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.os.Looper
import app.trail.Country
import app.trail.Location2
import app.trail.MapUtils
import app.trail.Trail
import app.trail.TrailDatabase
import com.android.billingclient.api.BillingClient
import com.google.android.gms.maps.GoogleMap
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater

/** Shared test helpers: app state reset between tests, the main screen, and test files. */
object TestSupport {

    /**
     * Looked up on every use, because each test runs with its own application instance.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Static state outlives a test in Robolectric's sandbox; each test starts from a fresh install. */
    fun reset() {
        // Each static field on MainActivity's companion goes back to its starting value. A new
        // static field there needs a matching line here, or its value carries over into the next
        // test.
        with(MainActivity) {
            trails.clear(); locations.clear(); featurePlots.clear(); locationMarkers.clear()
            trailDatabase = null; currentTrail = null; selectedTrail = null; selectedLocation = null; geoJsonLayer = null
            titleTemplate = ""; attribsTemplate = ""; htmlContent = ""; pageTitle = ""
            mapFileName = ""; overlayFileName = ""; featureFileName = ""
            highlightMarker = null; trailMarker = null
            spinnersNeedReload = false; pendingReload = false; hasSubscription = false; listening = false
            ttsSettingsOpened = false; skipResumeRecentre = false; disclaimerState = -1; markerMode = 0
            region = Country.australia
        }
        SubscrSimpleActivity.skuList = emptyList(); SubscrSimpleActivity.skuGroups = emptyMap()
        // These statics are private, so they are cleared through reflection with setStatic.
        setStatic(MainActivity::class.java, "appContext", null)
        setStatic(Class.forName("app.trail.AreaAlert"), "lastRegion", null)
        setStatic(Class.forName("app.trail.RequestQueueManager"), "instance", null)
        BillingClient.clearTestPurchases()
        // The next line empties FileProvider's private static sCache through reflection, since
        // that map also outlives a single test.
        net.sqlcipher.database.SQLiteDatabase.clearEncryptedForTest()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     * set(null, …) works only on a static field; on an instance field Java throws
     * NullPointerException.
     */
    fun setStatic(type: Class<*>, field: String, value: Any?) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    /**
     * Runs every task queued on the main looper that is due now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Set by startMain; calling backToMain first throws UninitializedPropertyAccessException.
     */
    lateinit var main: ActivityController<MainActivity>

    /** The main screen, started as the launcher starts it, with its map handed over. */
    fun startMain(): MainActivity {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs what it posted, such as the map callback.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return main.get()
    }

    /** Back on the main screen after another screen closes. */
    fun backToMain() {
        // Pause then resume mimics returning from another screen, so whatever the main screen does
        // in onResume runs; idle then completes the posted work.
        main.pause().resume()
        idle()
    }

    /**
     * The `!!` fails if the map has not yet been handed to the activity.
     */
    fun map(activity: MainActivity): GoogleMap = MainActivity.getMap(activity)!!

    /** Every trail and location the database holds. */
    fun stored(): Pair<List<Trail>, List<Location2>> {
        // Uses its own TrailDatabase instance and closes it before returning. Passing 0 and
        // Int.MAX_VALUE as bounds to both loads takes in every row.
        val db = TrailDatabase().apply { open(context, false) }
        val result = Pair(ArrayList<Trail>(), ArrayList<Location2>())
        db.loadTrails(result.first, 0, Int.MAX_VALUE); db.loadLocations(result.second, 0, Int.MAX_VALUE); db.close()
        return result
    }

    /**
     * mkdirs makes sure the folder exists before a test writes into it; the `!!` fails if MapUtils
     * returns no folder.
     */
    fun mapsDir(): File = MapUtils.getMapFolder(context.getString(R.string.maps_folder), context)!!.apply { mkdirs() }

    fun featuresDir(): File = MapUtils.getMapFolder(context.getString(R.string.features_folder), context)!!.apply { mkdirs() }

    /** A tile image: one colour, with the top-left quarter in a second colour. */
    fun tileImage(colour: Int, corner: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        // The tile is 256 × 256 pixels, and the loops paint x and y from 0 to 127, which is the
        // top-left quarter. The quality value 100 matters only for lossy formats such as JPEG; PNG
        // ignores it.
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(colour)
        for (x in 0 until 128) for (y in 0 until 128) bitmap.setPixel(x, y, corner)
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    fun deflate(text: String): ByteArray {
        // Produces the zlib format, the Deflater default, in a single deflate call. The compressed
        // output must fit in 65536 bytes; copyOf trims the buffer to the bytes actually written.
        val deflater = Deflater().apply { setInput(text.toByteArray()); finish() }
        val buffer = ByteArray(65536)
        return buffer.copyOf(deflater.deflate(buffer))
    }

    /**
     * Writes an MBTiles file (flat schema): metadata rows, tiles by (zoom, x, y) in map (XYZ) order,
     * stored with the TMS row flip, and optional UTFGrids with their key data.
     */
    fun writeMbtiles(file: File, metadata: Map<String, String>, tiles: Map<Triple<Int, Int, Int>, ByteArray>,
                     grids: Map<Triple<Int, Int, Int>, String> = emptyMap(),
                     gridData: Map<Pair<Triple<Int, Int, Int>, Int>, String> = emptyMap()): File {
        // The file is deleted first, because the CREATE TABLE statements would fail on tables left
        // from an earlier run.
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        db.execSQL("CREATE TABLE grids (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, grid BLOB)")
        db.execSQL("CREATE TABLE grid_data (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, key_name TEXT, key_json TEXT)")
        for ((name, value) in metadata) db.insert("metadata", null, ContentValues().apply { put("name", name); put("value", value) })
        // Flips y from map (XYZ) order to the TMS row: row = 2^z − 1 − y. At z = 2, y = 0 is
        // stored as row 3, and y = 3 as row 0.
        fun rowOf(z: Int, x: Int, y: Int) = ContentValues().apply {
            put("zoom_level", z); put("tile_column", x); put("tile_row", (1 shl z) - 1 - y)
        }
        for ((k, data) in tiles) db.insert("tiles", null, rowOf(k.first, k.second, k.third).apply { put("tile_data", data) })
        // Grids are stored deflated. Each grid_data row keys its JSON by the tile and by the key
        // number written as text.
        for ((k, grid) in grids) db.insert("grids", null, rowOf(k.first, k.second, k.third).apply { put("grid", deflate(grid)) })
        for ((k, json) in gridData) db.insert("grid_data", null, rowOf(k.first.first, k.first.second, k.first.third).apply {
            put("key_name", k.second.toString()); put("key_json", json)
        })
        db.close()
        return file
    }
}
