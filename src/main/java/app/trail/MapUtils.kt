/*
 * Gathers the app's map helpers: finding map files in the external storage folders, a one-time
 * rename of legacy maps, import ids, storing locations, UTM conversion, XML text reading, label
 * and coordinate formatting, and small file, clipboard and network helpers. The one piece of
 * shared state is the cached directory list in mapDirs, which refreshMapDirs rebuilds. getMapDirs,
 * listMapFiles, findMapFile and indexOfMapDir refresh it on every call, but getMapDirLabel reuses
 * whatever is cached. renameLegacyGeologyMaps relies on findMapFile, and addLocation relies on
 * nextImportId, which also writes ImportActivity.featureCount. The remaining functions are
 * stateless apart from MainActivity.accessor lookups.
 */
package app.trail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.StatFs
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import logging.Logger
import prefs.LicenseStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import kotlin.math.abs
import org.w3c.dom.Element
import org.w3c.dom.Node
import solutions.trilobite.geologymapslibrary.ImportActivity
import solutions.trilobite.geologymapslibrary.MainActivity
import solutions.trilobite.geologymapslibrary.SubscrSimpleActivity

/******************************************************************************
 * Utility functions
 ******************************************************************************/
object MapUtils {
    /**
     * Null until the first refresh. After that it holds one entry per usable storage volume, in
     * the order that getExternalFilesDirs reports them.
     */
    private var mapDirs: MutableList<File>? = null

    /**
     * Builds the list from the per-volume app folders named by the MAPS_FOLDER string; a volume
     * that is unavailable shows up as null and is skipped. The list can still be empty if the
     * fallback is also null. It returns the cached list object itself, not a copy.
     */
    fun refreshMapDirs(ctx: Context): List<File> {
        // Only non-null entries of the external files directories are kept
        val pathlist = ContextCompat.getExternalFilesDirs(ctx, ctx.getString(StringIds.MAPS_FOLDER))
        // The same object was handed out by earlier calls, so clearing it here empties any list a
        // caller kept from a previous refreshMapDirs or getMapDirs call.
        mapDirs?.clear()
        mapDirs = ArrayList()
        for (p in pathlist) if (p != null) mapDirs!!.add(p)

        // If no directories returned, fall back to the primary external files directory
        if (mapDirs!!.size == 0) {
            val pathname = ctx.getExternalFilesDir(ctx.getString(StringIds.MAPS_FOLDER))
            if (pathname != null) mapDirs!!.add(pathname)
        }
        return mapDirs!!
    }

    /**
     * Runs once, guarded by the integer "maps.rename" preference. Each of the seven state maps is
     * looked up with findMapFile, so only the first directory holding that name is renamed; for
     * example VIC_geology.mbtiles becomes VIC_simple_geology.mbtiles, a name that
     * isSimpleGeologyMap accepts.
     */
    fun renameLegacyGeologyMaps(ctx: Context, pref: LicenseStore, prefEditor: LicenseStore.PreferenceEditor) {
        if (pref.getInt("maps.rename", 0) < 1) {
            Logger.log("RENAMING SIMPLIED GEOLOGY MAPS")
            val simplifiedMaps = listOf(
                "TAS_geology.mbtiles",
                "VIC_geology.mbtiles",
                "NSW_geology.mbtiles",
                "QLD_geology.mbtiles",
                "SA_geology.mbtiles",
                "NT_geology.mbtiles",
                "WA_geology.mbtiles"
            )
            for (oldName in simplifiedMaps) {
                val f = MapUtils.findMapFile(ctx, oldName)
                if (f != null) {
                    val newFile = File(f.absolutePath.replace("_geology.mbtiles", "_simple_geology.mbtiles"))
                    try {
                        f.renameTo(newFile)
                    } catch(e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // The flag is written after the loop whether or not any file was found or renamed, so
            // the migration never runs a second time.
            prefEditor.putInt("maps.rename", 1)
            prefEditor.apply()
        }
    }

    /**
     * Reads the last stored id, adds one and stores it back, so the first call on a fresh store
     * returns 1. The new value is also left in ImportActivity.featureCount as a side effect that
     * other code can read.
     */
    fun nextImportId(ctx: Context): Int {
        // Generates sequential identifiers kept in the preference store;
        // the current value is shared through ImportActivity.featureCount
        val prefs = LicenseStore(ctx.applicationContext, "PREFS_SECRET_PLACEHOLDER")
        val prefsEditor = prefs.edit()!!
        // With auto-commit off, the put below is only written out by the apply() call that follows
        // it.
        prefsEditor.setAutoCommit(false)
        ImportActivity.featureCount = prefs.getInt(ctx.getString(StringIds.IMPORT_ID_KEY), 0)
        ImportActivity.featureCount += 1
        prefsEditor.putInt(ctx.getString(StringIds.IMPORT_ID_KEY), ImportActivity.featureCount)
        prefsEditor.apply()
        return ImportActivity.featureCount
    }

    /**
     * Worked example: 1,700,000,000 seconds gives 701,000,000, which easily fits in an Int.
     */
    fun timeStampId(): Int {
        // Seconds since the epoch, offset by 999000000
        return (System.currentTimeMillis() / 1000 - 999000000).toInt()
    }

    /**
     * The extension test is case-sensitive, so "map.MBTILES" is rejected. The full path is rebuilt
     * so that a directory whose name ends in one of these extensions is also rejected.
     */
    private fun isMapFileName(dir: File, filename: String): Boolean {
        return ((filename.endsWith(".mbtiles", false) || (filename.endsWith(".sqlitedb", false)))
                && !File(dir.absolutePath + "/" + filename).isDirectory)
    }

    /**
     * Only bare names are compared, so files from different directories are interleaved;
     * "b.sqlitedb" sorts before "C.mbtiles".
     */
    private fun compareFileNames(f1: File, f2: File) : Int {
        // Sort case insensitive so we mix .mbtiles and .sqlitedb
        return f1.name.compareTo(f2.name, true)
    }

    /**
     * Returns false when there is no active network, and also when the active network reports that
     * it is not connected.
     */
    fun isOnline(context: Context): Boolean {
        val conn: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n: NetworkInfo? = conn.activeNetworkInfo
        if ((n?.isConnected ?: false)) {
            return (true)
        } else {
            return (false)
        }
    }

    /**************************************************************************
     * List map files. Maps files are files found in the maps directories having
     * extension .mbtiles or .sqlitedb (in lowercase).
     **************************************************************************/
    fun listMapFiles(ctx: Context): MutableList<File> {
        // Directories come from a fresh refresh. listFiles returns null for a missing or
        // unreadable directory; the !! then throws, and the catch turns that directory into zero
        // results. Equal names in two directories are both kept.
        val mbtiles = ArrayList<File>()
        for (dir in getMapDirs(ctx)!!) {
            try {
                val listed = dir.listFiles(
                    FilenameFilter { d: File, name: String -> isMapFileName(d, name) })
                mbtiles.addAll(listed!!)
            } catch (npe: NullPointerException) {
                // Ok, no files found
            }
        }
        // Sorting happens after all directories are merged, so the order does not depend on the
        // order of the directories.
        Collections.sort(mbtiles, Comparator { f1: File, f2: File -> compareFileNames(f1, f2) })
        return mbtiles
    }

    /**************************************************************************
     * Find a map file with the given base name.
     **************************************************************************/
    fun findMapFile(ctx: Context, baseName: String): File? {
        // Directories are searched in getMapDirs order, so when the same name exists in several of
        // them the first directory wins. Directories with that name are skipped, and null is
        // returned when nothing matches.
        for (dir in getMapDirs(ctx)!!) {
            val f = File(dir.absolutePath + "/" + baseName)
            if (f.exists() && !f.isDirectory()) {
                return f
            }
        }
        return null
    }

    /**
     * Each call refreshes the list, which also empties any list returned by an earlier call (see
     * refreshMapDirs).
     */
    fun getMapDirs(ctx: Context): List<File>? {
        // Always refreshes the list of map directories
        refreshMapDirs(ctx)
        return mapDirs
    }

    /**
     * Matches by substring, so the first directory whose path appears anywhere inside mapPath
     * decides the label. Returns null when no directory matches.
     */
    fun getMapDirLabel(ctx: Context, mapPath: String): String? {
        // Label the directory holding mapPath: the first map directory has its
        // own label, the other directories share another one
        if (mapDirs == null) refreshMapDirs(ctx)
        var dirCount = 0
        for (dir in mapDirs!!) {
            val s = dir.toString()
            if (mapPath.contains(s)) {
                // Example: a path inside the second directory leaves dirCount at 1, which selects
                // OTHER_MAP_LABEL.
                val labelResId = if (dirCount == 0) { StringIds.FIRST_MAP_LABEL } else { StringIds.OTHER_MAP_LABEL }
                return (ctx.getString(labelResId))
            }
            dirCount++
        }
        return null
    }

    /**
     * Unlike getMapDirLabel, this needs exact string equality, so a path with a trailing slash or
     * a file name appended returns -1. With three directories, a match on the third returns 2.
     */
    fun indexOfMapDir(ctx: Context, mapsPath: String): Int {
        // Given a full directory path, return its index in the map directories, or -1
        var i = -1
        var dirCount = -1
        for (dir in getMapDirs(ctx)!!) {
            dirCount++
            if (mapsPath == dir.toString()) {
                i = dirCount
                break
            }
        }
        return i
    }

    /**
     * Each test is a substring test anywhere in the name, so "WA_gold_2.mbtiles" matches "_gold",
     * and "drillholes.mbtiles" matches "holes.mbtiles" because that pattern has no leading
     * underscore.
     */
    fun isSpecialMap(filename: String): Boolean {
        return (filename.contains("_resources.mbtiles")) ||
                (filename.contains("_gold")) ||
                (filename.contains("_tenements.mbtiles")) ||
                (filename.contains("_graticular_blocks.mbtiles")) ||
                (filename.contains("holes.mbtiles")) ||
                (filename.contains("_quakes_")) ||
                (filename.contains("_areas.mbtiles")) ||
                (filename.contains("_mines.mbtiles")) ||
                (filename.contains("_cells.mbtiles")) ||
                (filename.contains("_claims.mbtiles"))
    }

    /**
     * Example: "NSW_simple_geology.mbtiles" has its first underscore at index 3, prefix NSW and
     * length 26, so it is accepted. "SA_simple_geology.mbtiles" has length 25. A name with no
     * underscore gives -1 and returns before substring is called.
     */
    fun isSimpleGeologyMap(mapName: String): Boolean {
        // Names like TAS_simple_geology.mbtiles with a known state prefix
        val states = arrayOf("TAS", "VIC", "NSW", "QLD", "SA", "NT", "WA")
        val x = mapName.indexOf("_")
        if (x != 2 && x != 3) {
            return false
        }
        val prefix = mapName.substring(0, x)
        // The length window of 25 to 26 allows only a two- or three-letter prefix followed by
        // exactly that suffix; any extra text fails.
        return mapName.contains("_simple_geology.mbtiles") && mapName.length >= 25
                && mapName.length <= 26 && states.contains(prefix)
    }

    /**
     * A long name keeps len-4 characters and gains " .." (three characters), so the result is
     * len-1 long. For example, "Geology_Map_Large" with len 10 becomes "Geolog ..". len must be at
     * least 4, or substring throws.
     */
    fun truncateName(str: String, len: Int): String {
        var truncName: String = str
        if (str.length > len) {
            truncName = str.substring(0, len-4) + " .."
        }
        return truncName
    }

    /**
     * getElementsByTagName searches the whole subtree, so the first matching descendant is used
     * even if it is nested. Only the first text or CDATA child is returned, not the text joined
     * together, and that child may be whitespace only. Returns "" when the tag or its text is
     * missing.
     */
    fun getXmlChildText(tag: String, element: Element) : String {
        // Avoid NPE exceptions due to missing or commented fields
        val node: Node? = element.getElementsByTagName(tag).item(0)
        var text = ""
        if (node != null && node.hasChildNodes()) {
            var child: Node? = node.getFirstChild()
            while (child != null) {
                if (child.getNodeType() == Node.TEXT_NODE ||
                    child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text = child.getNodeValue()
                    break
                }
                child = child.getNextSibling()
            }
        }
        return (text)
    }

    /**
     * Only the very first child is examined, and only as a plain text node. A CDATA, comment or
     * element first child gives "".
     */
    fun getNodeText(node: Node?): String {
        // Avoid NPE exceptions due to missing or commented fields
        var text = ""
        if (node != null && node.hasChildNodes()) {
            val n = node.getFirstChild()
            if ((n != null) && n.getNodeType() == Node.TEXT_NODE) text = n.getNodeValue()
        }
        return (text)
    }

    /**
     * One id from nextImportId is shared by the database row and the in-memory Location2, with the
     * same name ("Locn #7" for id 7) and colour, so both stores agree. It needs
     * MainActivity.accessor.trailDatabase to be set, or the !! throws.
     */
    fun addLocation(coord: LatLng, ctx: Context) {
        val c = ctx.applicationContext
        val id = nextImportId(c)
        val db: TrailDatabase = MainActivity.accessor.trailDatabase!!

        // Store the location in the database
        db.insertLocation(
            id, "Locn #${id}",
            "", TrailDatabase.companion.defaultColour.substring(1), coord
        )

        // Add location to the in-memory list
        MainActivity.accessor.locations.add(
            Location2(
                id,
                "Locn #${id}",
                "", TrailDatabase.companion.defaultColour.substring(1), coord.latitude,
                coord.longitude
            )
        )
    }

    /**
     * Copies the named asset into the external cache directory, then opens it with ACTION_VIEW
     * through a FileProvider URI. The authority is the package name plus ".fileprovider", so a
     * provider with that authority must be declared for the app. Any IOException while copying
     * returns without showing a toast.
     */
    fun openPdf(pdfname: String, context: Context, activity: Activity) {
        // The PDF is stored in assets; copy it to the cache directory and view it from there
        var outfile = File(context.externalCacheDir, pdfname)

        // It should already exist but check first
        val dir = outfile.getParentFile()!!
        // mkdir creates only the last level, so it relies on the parent of the cache directory
        // already existing.
        if (!dir.exists()) dir.mkdir()

        // Write local copy
        try {
            val fis = context.assets.open(pdfname)
            try {
                val fos = FileOutputStream(outfile)
                try {
                    val buf = ByteArray(1024 * 1024)
                    var len: Int
                    // read returns -1 at end of stream, which stops the loop. Each pass copies up
                    // to 1 MB.
                    while (fis.read(buf).also({ len = it }) > 0) {
                        Logger.log("len=" + String.format("%d", len))
                        fos.write(buf, 0, len)
                    }
                } catch(e: IOException) {
                    e.printStackTrace()
                    return
                } finally {
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return
            } finally {
                fis.close()
            }

        } catch(e: IOException) {
            e.printStackTrace()
            return
        }

        var intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        val uri = FileProvider.getUriForFile(
            context,
            "" + context.packageName + ".fileprovider",
            outfile
        )
        Logger.log(outfile.absolutePath)
        Logger.log(uri.toString())
        // The read grant is given to the app's own package name.
        context.grantUriPermission(context.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/pdf")
        intent.setData(uri)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        var message = "No PDF reader found - please install Acrobat Reader or another PDF reader"
        // On success the method returns here, so the toast below is shown only when starting the
        // viewer fails.
        try {
            activity.startActivity(intent)
            return
        } catch (ae: ActivityNotFoundException) {
            // Keep the default message
        } catch (e: Exception) {
            // Only a failure other than ActivityNotFoundException replaces the default "no reader"
            // message.
            message = "Sorry, could not view the PDF '" + pdfname + "'"
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /****************************
     * Conversion between latitude/longitude and UTM coordinates
     */

    /*
     * This function converts Latitude and Longitude to a UTM string "zone[N],easting,northing"
     */
    fun latLngToUtmString(latlng: LatLng): String {
        val degreesLatitude = latlng.latitude
        val degreesLongitude =  latlng.longitude

        // Determine Zone
        val zoneNumber = Math.floor(degreesLongitude / 6.0 + 31.0).toInt()
        println("Zone" + zoneNumber)

        // 78 is 'N' for the northern hemisphere, 83 is 'S' for the southern
        val hemisphere = if (degreesLatitude >= 0.0) 78 else 83

        val radianLatitude = degreesLatitude * Math.PI / 180.0
        // Central meridian of the zone
        val originLongitude = (zoneNumber * 6 - 183).toDouble()
        val deltaLongitude = degreesLongitude * Math.PI / 180.0 - originLongitude * Math.PI / 180.0
        val cosLat2 = Math.pow(Math.cos(radianLatitude), 2.0)
        val b = Math.cos(radianLatitude) * Math.sin(deltaLongitude)
        // 0.5*ln((1+b)/(1-b)) is atanh(b); it is used in both the easting and northing terms
        // below.
        val halfLog = Math.log((b + 1.0) / (1.0 - b)) * 0.5

        // Easting
        val scaledEasting = halfLog * 0.9996 * 6.39959362E06 /
                Math.pow(1.0 + Math.pow(0.0820944379, 2.0) * cosLat2, 0.5)
        val zeta = Math.pow(0.0820944379, 2.0) / 2.0 * Math.pow(halfLog, 2.0) * cosLat2
        // The 500000 added here keeps eastings positive on both sides of the central meridian;
        // utmToLatLng subtracts the same amount.
        val easting = Math.round((scaledEasting * (zeta / 3.0 + 1.0) + 500000.0) * 100.0) * 0.01

        // Northing
        val eta = (Math.atan(Math.tan(radianLatitude) / Math.cos(deltaLongitude)) - radianLatitude) *
                0.9996 * 6.399593625E06
        val nu = eta / Math.sqrt(cosLat2 * 0.006739496742 + 1.0)
        val zetaNorth = Math.pow(halfLog, 2.0) * 0.003369748371 * cosLat2
        val twoLat = degreesLatitude * 2.0 * Math.PI / 180.0
        val sin2 = Math.sin(twoLat)
        val a1 = sin2 / 2.0 + radianLatitude
        val a2 = a1 * 3.0 + sin2 * cosLat2
        val j4 = a2 * 4.258201531e-05
        val j6 = (5.0 * a2 / 4.0 + sin2 * cosLat2 * cosLat2) * 1.674057895e-07
        // The first term is the correction from moving off the central meridian, and the second is
        // the meridian arc length up to the latitude.
        var northing = nu * (1.0 + zetaNorth) +
                (radianLatitude - a1 * 0.005054622556 + j4 / 4.0 - j6 / 3.0) * 6.3970337875500005E06
        if (hemisphere == 83) {
            // False northing for the southern hemisphere
            northing += 10000000.0
        }
        val roundedNorthing = Math.round(northing * 100.0) * 0.01

        // The southern form has no letter, so a caller parsing it must pass a zone letter other
        // than 'N' to utmToLatLng for the false northing to be removed.
        if (hemisphere == 83) {
            return "" + zoneNumber + "," + easting.toInt() + "," + roundedNorthing.toInt()
        } else {
            return zoneNumber.toString() + hemisphere.toChar() + "," + easting.toInt() + "," + roundedNorthing.toInt()
        }
    }

    /**
     * "&" must be replaced first; otherwise the "&" inside the entities added later would be
     * escaped again. Example: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
     */
    fun escapeXml(input: String): String {
        // Replace XML special characters by their entities
        val specials = arrayOf("&", "<", ">", "\"", "'")
        val entities = arrayOf("&amp;", "&lt;", "&gt;", "&quot;", "&apos;")
        return input.replace(specials[0], entities[0]).replace(specials[1], entities[1])
            .replace(specials[2], entities[2]).replace(specials[3], entities[3])
            .replace(specials[4], entities[4])
    }

    /**
     * This is the inverse of latLngToUtmString. Only an uppercase 'N' counts as northern, so 'n'
     * or any other letter is treated as southern and has 10,000,000 subtracted.
     */
    fun utmToLatLng(
        zoneNumber: Int, zoneLetter: Char, utmEasting: Double, utmNorthing: Double) :
            LatLng {
        // Remove the 10,000,000 meter false northing unless the zone letter is 'N'
        var northing = utmNorthing
        if (zoneLetter != 'N') {
            northing -= 10000000.0
        }
        // This first latitude estimate, in radians, comes from the northing alone; the arc terms
        // below refine it.
        val lat0 = northing / 6.366197724E06 / 0.9996
        val cosLat2 = Math.pow(Math.cos(lat0), 2.0)
        val eta = cosLat2 * 0.006739496742
        val sinCos = Math.sin(lat0) * 0.006739496742 * Math.cos(lat0)
        val x = utmEasting - 500000.0 // remove 500,000 meter offset for longitude
        val radius = 6.3970337875500005E06 / Math.sqrt(eta + 1.0)
        val corr = Math.pow(x / radius, 2.0) * 0.006739496742 / 2.0 * cosLat2
        val sinhXi = (Math.exp(x / radius * (1.0 - corr / 3.0)) -
                Math.exp(-x / radius * (1.0 - corr / 3.0))) / 2.0

        val twoLat = 2.0 * northing / 6.366197724E06 / 0.9996
        val sin2 = Math.sin(twoLat)
        val alpha = 0.0050546225565
        val j2 = lat0 + sin2 / 2.0
        val j4 = j2 * 3.0 + sin2 * cosLat2
        val j6 = Math.pow(alpha, 2.0) * 5.0 / 3.0 * j4
        val j8 = Math.pow(alpha, 3.0) * 35.0 / 27.0 * (j4 * 5.0 / 4.0 + sin2 * cosLat2 * cosLat2)
        val arc = lat0 - j2 * alpha + j6 / 4.0 - j8 / 3.0
        // xi is the estimated latitude after adjusting for the mismatch between the northing and
        // the arc length at lat0.
        val xi = (northing - arc * 6.3970337875500005E06) / radius * (1.0 - corr) + lat0

        val cosDelta = Math.cos(Math.atan(sinhXi / Math.cos(xi)))
        val tau = Math.atan(Math.tan(xi) * cosDelta) - lat0
        val latRadians = lat0 + (eta + 1.0 - sinCos * tau * 3.0 / 2.0) * tau
        // This gives the longitude east or west of the zone's central meridian, in radians.
        val lonRadians = Math.atan(sinhXi / Math.cos(xi))

        // Round to 7 decimals; longitude is relative to the zone's central meridian
        val lat = Math.round(latRadians * 180.0 / Math.PI * 10000000.0).toDouble() / 10000000.0
        val lon = Math.round((lonRadians * 180.0 / Math.PI + (zoneNumber * 6).toDouble() - 183.0) * 10000000.0)
            .toDouble() / 10000000.0

        return LatLng(lat, lon)
    }

    /**************************************************************************
     * Available space at the given path in MB, 0 if it can't be read.
     **************************************************************************/
    fun getAvailableSpaceMb(filepath: String): Long {
        val fs: StatFs
        try {
            fs = StatFs(filepath)
        } catch (e: Exception) {
            e.printStackTrace()
            return 0L
        }
        return fs.blockSizeLong * fs.availableBlocksLong / 1024 / 1024
    }

    /**************************************************************************
     * Connectivity testers, for image, web page and other http resource.
     **************************************************************************/
    fun urlExists(url: String): Boolean {
        try {
            val con = URL(url).openConnection() as HttpURLConnection
            // A redirect counts as not existing.
            con.instanceFollowRedirects = false
            con.requestMethod = "HEAD"
            val b = con.responseCode == HttpURLConnection.HTTP_OK
            if (!b) Logger.log(url + ": " + Integer.toString(con.responseCode))
            return (b)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**************************************************************************
     * Check if two bounding boxes overlap.
     */
    fun boundsOverlap(box1: LatLngBounds, box2: LatLngBounds): Boolean {
        val b1ne = box1.northeast
        val b1sw = box1.southwest

        val b2c = box2.center

        // The latitude spans overlap, and the western edge of one box lies within the other's
        // longitudes
        return ((b1sw.latitude <= box2.northeast.latitude) && (box2.southwest.latitude <= b1ne.latitude) &&
            ((box2.contains(LatLng(b2c.latitude, b1sw.longitude))) || (box1.contains(LatLng(box1.center.latitude, box2.southwest.longitude)))))
    }

    /**************************************************************************
     * Copy a file
     */
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        val inChannel = FileInputStream(src)
        try {
            val outChannel = FileOutputStream(dst)
            try {
                val buf = ByteArray(1024)
                var len: Int
                while (inChannel.read(buf).also { len = it } > 0) {
                    outChannel.write(buf, 0, len)
                }
            } finally {
                outChannel.close()
            }
        } finally {
            inChannel.close()
        }
    }

    /**************************************************************************
     * Copy to clipboard.
     */
    fun copyToClipboard(str: String, label: String, ctx: Context) {
        // This replaces whatever is on the clipboard; label is the user-visible description of the
        // clip, not its content.
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, str)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Examples: null gives "", and "WA_mines.mbtiles" gives "WA mines". "Geology250k.mbtiles"
     * becomes "Geology250K", splits into Geology, 2, 5, 0, K, and joins as "Geology 250K". A name
     * without a dot is cut to len-1 characters and never gets " ..".
     */
    fun formatMapLabel(mapName: String?, len: Int): String {
        mapName?.let {
            // Truncate so fits limited space, such as title bar
            var truncMapName = if (!it.contains(".")) {
                // Names without a dot are cut to len-1 characters.
                it.take(len-1)
            } else {
            if (it.contains("_")) {
                // Display label without extension, spaces instead of underscores
                it.substring(0, it.lastIndexOf(".")).replace('_', ' ')
            } else {
                // Display label without extension, split before capital letters and digits
                val m = it.substring(0, it.lastIndexOf(".")).replace("0k", "0K").replace("5k", "5K")
                // The lookbehind stops a split before the first character, which would leave an
                // empty leading piece. dropLastWhile removes any empty trailing pieces.
                val x = Regex("(?<=.)(?=[A-Z0-9])").split(m, 0)
                val trim = x.dropLastWhile { it.isEmpty() }
                val y: Array<String> = trim.toTypedArray()

                for (i in y.indices) {
                    // Space before multi-letter parts; single-letter parts stay
                    // together and get a space after them
                    if ((y[i].length > 1) && (i != 0)) {
                        y[i] = " " + y[i]
                    }
                    if ((i < y.size - 1) && (y[i].length > 1) && (y.get(i + 1).length == 1)) y[i] = y[i] + " "
                }

                y.joinToString("")
            }
            }
            // This is the same rule as truncateName: len-4 characters plus " ..". It needs len of
            // at least 4.
            if (truncMapName.length > len) truncMapName = truncMapName.substring(0, len-4) + " .."
            return truncMapName
        }
        return ("")
    }

    /**
     * Grid size depends on zoom: 0.006 degrees below the default zoom, 0.0006 from the default up
     * to the tight zoom value inclusive, and 0.00006 above that. Converting through Float makes
     * each value differ slightly from its decimal literal.
     */
    fun createGridPolyline(latlng: LatLng): PolylineOptions {
        var gridSize: Double
        gridSize = if (MainActivity.accessor.getCurrentZoom() < MainActivity.accessor.getDefaultZoom()) {
            0.006.toFloat().toDouble()
        } else if ((MainActivity.accessor.getCurrentZoom() >= MainActivity.accessor.getDefaultZoom()) &&
            (MainActivity.accessor.getCurrentZoom() <= MainActivity.accessor.getTightZoomValue())) {
            0.0006.toFloat().toDouble()
        } else {
            0.00006.toFloat().toDouble()
        }

        // Halving turns the grid size into a half-width, so each side of the square equals the
        // grid size. At low zoom the square spans lat±0.003 and lng±0.003.
        gridSize /= 2.0

        val bld = PolylineOptions()

        // Closed square around the point
        val sw = LatLng(latlng.latitude - gridSize, latlng.longitude - gridSize)
        val se = LatLng(latlng.latitude - gridSize, latlng.longitude + gridSize)
        val ne = LatLng(latlng.latitude + gridSize, latlng.longitude + gridSize)
        val nw = LatLng(latlng.latitude + gridSize, latlng.longitude - gridSize)
        // sw appears again at the end so the polyline draws a closed outline.
        val polygonPoints = ArrayList(Arrays.asList(sw, se, ne, nw, sw))

        bld.addAll(polygonPoints);

        return (bld)
    }

    /**************************************************************************
     * Format as degrees and decimal minutes.
     */
    fun toDegreesMinutes(latlng: Double): String {
        // The sign is applied to the text separately, so -0.5 still shows a minus sign even though
        // its whole degrees are 0.
        val sign = if (latlng < 0) { -1 } else { 1 }
        val degrees = abs(latlng).toInt()
        // The pattern has no required integer digit, so 0.5 minutes prints as ".5000". The decimal
        // separator follows the default locale.
        val df = DecimalFormat("###.0000")
        // Example: -33.8688 gives 33 degrees and 0.8688*60 = 52.128 minutes, printed as "-33°
        // 52.1280'".
        val minutes = df.format((abs(latlng)-degrees) * 60.0)
        val latlngStr = (if (sign < 0) "-" else "") + degrees + "\u00B0 " + minutes + "'"
        return (latlngStr)
    }

    fun toDegreesMinutesSeconds(latlng: Double): String {
        val sign = if (latlng < 0) { -1 } else { 1 }
        val degrees = abs(latlng).toInt()
        // Minutes are truncated to whole minutes here, and the remainder goes into seconds.
        val minutes = ((abs(latlng)-degrees) * 60.0).toInt()
        val df = DecimalFormat("###.00")
        // Crude math but works
        val seconds = df.format( (abs(latlng)-degrees-(minutes/60.0)) * 3600.0)
        val latlngStr = (if (sign < 0) "-" else "") + degrees + "\u00B0 " + minutes + "' " + seconds + '"'
        return (latlngStr)
    }

    /**************************************************************************
     * Format a size in bytes as MB, or KB below one MB
     */
    fun formatFileSize(size: Long): String {
        // Both divisions floor: 1,572,864 bytes gives 1536 KB and "1 MB", and 1023 bytes gives "0
        // KB".
        val kb = (size/1024)
        val mb = (kb/1024)
        if (mb>=1) return("$mb MB")
        else
            return("$kb KB")
    }

    /**************************************************************************
     * Get the external files folder of the given name, preferring the first
     * external files directory.
     */
    fun getMapFolder(folder: String, ctx: Context) : File? {
        // Only the first entry is used. If it is null, the primary external folder is used
        // instead, which can itself be null.
        val filepathlist = ContextCompat.getExternalFilesDirs(ctx, folder)
        return(if (filepathlist[0] == null) ctx.getExternalFilesDir(folder)
            else filepathlist[0])
    }

    /**************************************************************************
     * Return the absolute path of the folder.
     */
    fun getMapFolderPath(folder: String, ctx: Context) : String {
        // The !! throws when getMapFolder returns null, so this needs external storage to be
        // available.
        return getMapFolder(folder, ctx)!!.absolutePath
    }

    /**************************************************************************
     * Look up an app string resource by name.
     */
    fun getAppString(context: Context, idName: String?): String {
        val res = context.getResources()
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        val resId = res.getIdentifier(idName, "string", context.getPackageName())
        val s = res.getString(resId)
        Logger.log("AppString: " + idName + "=" + s)
        return (s)
    }

    /**************************************************************************
     * Extract filename from URL.
     */
    fun urlToFileName(url: String): String {
        // Without a query this is the last path segment, such as "VIC_mines.mbtiles". A URL ending
        // in "/" gives "".
        var filename = url.substring(url.lastIndexOf('/')+1)
        if (filename.contains("?")) {
            // For "...?name=WA_mines&x=1" or "...?name=WA_mines" this gives "WA_mines.mbtiles".
            filename = filename.substring(filename.indexOf('=')+1).substringBefore('&') +
                    ".mbtiles";
        }
        return filename
    }

    fun isMapLocked(name: String, ctx: Context): Boolean {
        // Entitlements are stored in preferences. Returns false when the map
        // belongs to a SKU group and none of that group's entitlements is set,
        // true otherwise

        val defStore = LicenseStore(ctx, "PREFS_SECRET_PLACEHOLDER")
        var unlocked = true

        // The name must equal a base name exactly and case-sensitively; a name not listed in
        // skuGroups leaves unlocked at true.
        for ((baseName, skuGroup) in SubscrSimpleActivity.skuGroups) {
            if (name == baseName) {
                unlocked = false
                for (entitlement in skuGroup) {
                    // One set entitlement in the group is enough. A missing preference key reads
                    // as false.
                    if (defStore.getBoolean(entitlement, false)) {
                        unlocked = true
                        break
                    }
                }
            }
        }

        return (unlocked)
    }
}
