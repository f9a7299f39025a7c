/*
 * Serves map tiles for the Google Maps TileProvider interface from an SQLite tile file, which may
 * be encrypted with SQLCipher, and turns taps into text from the file's UTF grids and templates.
 * openFile must run first. It opens the file, detects which of two table layouts it uses, checks
 * the subscription for keyed files, and caches the zoom range, bounds, templates and geometry type
 * in fields. getTile, loadTipData, getDescription and getTeaserParts read those fields. getTile
 * also records currentZoom, which later tap lookups use. Up to OVERZOOM_LIMIT levels past the
 * deepest stored zoom, tiles are cropped and enlarged from that level; deeper requests get a
 * fallback image.
 */
package app.trail

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Html
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import prefs.LicenseStore
import logging.Logger
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import org.json.JSONArray
import org.json.JSONObject
import com.samskivert.mustache.Mustache
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import solutions.trilobite.geologymapslibrary.MainActivity
import solutions.trilobite.geologymapslibrary.SubscrSimpleActivity

class MbTilesProvider : TileProvider, Closeable {
    // switches SQLCipher to version 3 compatible settings once the key is set
    class CipherHook : SQLiteDatabaseHook {
        override fun preKey(database: SQLiteDatabase) {

        }

        override fun postKey(database: SQLiteDatabase) {
            database.rawExecSQL("PRAGMA cipher_compatibility=3;");
        }
    }

    /**
     * Null whenever no file is open. The query helpers dereference it with !!, so they may only
     * run after a successful openFile.
     */
    private var database: SQLiteDatabase? = null

    // utfgrid stuff
    private var tipData: JSONObject? = null

    /**
     * True only when the keyed open succeeded; only such files go through the subscription check
     * in openFile.
     */
    private var keyed = false
    /**
     * Set by readGridDataFlag when grid_data has at least one row; a missing table counts as
     * false.
     */
    private var gridAvailable = false

    // SCHEMA_FLAT for files with a metadata table, SCHEMA_INFO for files with an info table
    private var schema = SCHEMA_FLAT
    /**
     * Decoded once per openFile, then compressed again as JPEG for each request deeper than
     * maxZoom + OVERZOOM_LIMIT.
     */
    private var fallbackBitmap: Bitmap? = null
    /**
     * True when the flat-layout metadata description contains geometry=point, in any letter case.
     */
    private var pointGeometry = false
    /**
     * These extremes stand until readZoomRange finds values, so isZoomSupported accepts every zoom
     * when the file gives none.
     */
    private var minZoom = Int.MIN_VALUE
    private var maxZoom = Int.MAX_VALUE
    /**
     * Stays null until readBounds parses a value; a failed parse leaves the previous value in
     * place.
     */
    private var bounds: LatLngBounds? = null
    /**
     * Written by every getTile call and read by loadTipData, so tap lookups use the zoom of the
     * last requested tile, clamped to maxZoom.
     */
    private var currentZoom = 0

    /**
     * Sections cut from the metadata template by readTemplates; when a section is null,
     * renderTemplate returns null for that kind.
     */
    private var teaserTemplate: String? = null
    private var fullTemplate: String? = null

    /**
     * Result of locateTile: the tile index at a zoom plus the pixel offset inside that 256-pixel
     * tile.
     */
    inner class TileCoords {
        var tileX: Int = 0
        var tileY: Int = 0
        var offsetX: Int = 0
        var offsetY: Int = 0
    }

    // Open an existing database.
    fun openFile(mbFilePath: String, ctx: Context): Int {
        // Returns 0 when the file is open, -2 when neither the keyed nor the unkeyed open works,
        // and -3 when the stored licences do not cover a keyed file. The read steps run in a fixed
        // order. detectSchema comes first because readName and the readers branch on schema.
        // readZoomRange comes before readBounds because the info-layout bounds query uses maxZoom.
        Logger.log("started initialise()")

        // not sure where to get this, in Android

        fallbackBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fallback_tile)

        // required before anything else
        SQLiteDatabase.loadLibs(ctx);

        // Releases any file opened earlier, so one provider holds at most one database.
        close()

        // try opening with a key
        try {
            // with some key that is usually correct ...
            database = SQLiteDatabase.openDatabase(mbFilePath, "DATABASE_KEY_PLACEHOLDER", null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS, CipherHook())
            // Only reached when the keyed open did not throw; any exception, a key that does not
            // match included, falls through to the unkeyed attempt.
            keyed = true
        } catch (e: Exception) {
            // try without a key ...
            try {
                // wrong or no key, open as plain text
                database = SQLiteDatabase.openDatabase(mbFilePath, "", null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                keyed = false
            } catch (e2: Exception) {
                e2.printStackTrace()
                // A -2 result leaves database null, because the close above cleared it and neither
                // open assigned it.
                return -2
            }
        }

        // Must precede readName and the readers below, all of which branch on schema.
        detectSchema()

        // check whether subscribed for keyed files
        if (keyed && !MainActivity.hasFullAccess()) {
            val ls: LicenseStore = LicenseStore(ctx, "PREFS_KEY_PLACEHOLDER");
            // Starts true, so a keyed file whose name matches no key in skuGroups is let through.
            var lic:Boolean = true;
            var fid: String = readName()
            val mLine = SubscrSimpleActivity.skuGroups
            // For a matching group, access is granted when any of its codes is stored as true in
            // the LicenseStore; the last matching entry decides lic.
            for ((key, oldfid) in mLine) {
                if (fid == key) {
                    var allowed: Boolean = false;
                    for (code in oldfid) {
                        if (ls.getBoolean(code, false)) {
                            allowed = true;
                            break
                        }
                    }
                    lic = allowed;
                }
            }
            if (!lic) {
                // Closing here leaves the provider without a database, so getTile returns NO_TILE
                // afterwards.
                close();
                return -3;
            }
        }

        // Each reader catches its own query errors, so a missing table or row leaves a default
        // value instead of failing the open.
        readGridDataFlag()

        readZoomRange()
        readBounds()
        readTemplates()
        readGeometryType()

        Logger.log("finished initialiser")
        return 0
    }

    override fun close() {
        if (database != null) {
            database!!.close()
            database = null
        }
    }

    protected fun isDatabaseOpen(): Boolean {
        // Checks both the reference and the connection's own open state.
        return database != null && database!!.isOpen
    }

    fun isGridAvailable(): Boolean {
        return gridAvailable
    }

    fun isPointGeometry(): Boolean {
        return pointGeometry
    }

    fun isKeyed(): Boolean {
        return keyed
    }

    // read and inflate the UTF grid of a tile
    private fun getUtfGrid(x: Int, y: Int, zoom: Int): String? {
        // Returns the inflated JSON text of the tile's grid, or null when the query fails, the row
        // is missing or inflating fails. Rows are stored counted from the bottom, so the y index
        // is flipped: at zoom 2, y 0 becomes tile_row 3.
        var rtn: String? = null
        val columns = arrayOf("grid")
        val tr = (Math.pow(2.0, zoom.toDouble()) - y).toInt() - 1

        val selection = "tile_row = ? AND tile_column = ? AND zoom_level = ?"
        val values = arrayOf(tr.toString(), "" + x, "" + zoom)
        var c: Cursor? = null
        try {
            c = database!!.query("grids", columns, selection, values, null, null, null)
            if (c != null) {
                var data: ByteArray?
                c.moveToFirst()
                if (!c.isAfterLast()) {
                    data = c.getBlob(0)
                } else {
                    data = null
                }

                // Clean up.
                c.close()

                try {
                    // A missing row gives null data, which makes inflate throw; the catch then
                    // leaves rtn null.
                    rtn = inflate(data)
                } catch (e: Exception) {
                    Logger.log("getUtfGrid() failed - on an overlay?")
                }

            }
        } catch (e: Exception) {
            return null
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return rtn
    }

    // read the key_json record of a grid key
    private fun getTileData(x: Int, y: Int, zoom: Int, key: Int): JSONObject? {
        // Parses the key_json record for one key of a tile's grid. A missing row makes gridData
        // null, the !! then throws inside the try, and null is returned. The query sits outside
        // the try, so a query error reaches loadTipData, which catches it.
        var gridData: String?
        val columns = arrayOf("key_json")
        val tr = (Math.pow(2.0, zoom.toDouble()) - y).toInt() - 1

        val selection = "tile_row = ? AND tile_column = ? AND zoom_level = ? AND key_name = ?"
        val values = arrayOf(tr.toString(), "" + x, "" + zoom, "" + key)
        val c = database!!.query("grid_data", columns, selection, values, null, null, null)
        if (c != null) {
            c.moveToFirst()
            if (!c.isAfterLast()) {
                gridData = c.getString(0)
            } else {
                gridData = null
            }

            // Clean up.
            c.close()
        } else {
            gridData = null
        }
        try {
            return JSONObject(gridData!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    // Convert letters to indexes.
    fun charToIndex(charValue: Int): Int {
        // Maps a grid character code to its index in the keys array. Codes start at 32, and 34 and
        // 92 are never used, so codes above each are shifted down by one. Example: 35 becomes 34,
        // then 2; 93 becomes 91 after both steps, then 59.
        var charValue = charValue
        // Skip the escaped " and \ characters.
        if (charValue >= 93) {
            charValue--
        }
        if (charValue >= 35){
            charValue--
        }
        return charValue - 32
    }

    // check for grid_data table, if present this will set gridAvailable flag
    private fun readGridDataFlag() {
        // A one-row probe is enough because only the presence of any row matters; a missing table
        // makes the query throw, and the catch turns that into false.
        var c: Cursor? = null
        // find out whether there are any grid_data records
        try {
            c = database!!.rawQuery("SELECT * FROM grid_data LIMIT 1", null)
            if (c != null) {
                c.moveToFirst()
                gridAvailable = !c.isAfterLast()

                // Clean up.
                c.close()
            } else {
                gridAvailable = false
            }

        } catch (e: Exception) {
            e.printStackTrace()
            gridAvailable = false
        } finally {
            if (c != null) {
                c.close()
            }
        }

    }

    /**
     * Finds the grid cell under ll and stores that cell's key_json record in tipData for
     * renderTemplate. Returns false for the info layout, when there is no grid, when the only key
     * is empty, or on any parse error. Returns true once a lookup was made, even when the record
     * came back null.
     */
    fun loadTipData(ll: LatLng): Boolean {
        if (schema == SCHEMA_INFO) return false

        var curZoom = currentZoom
        if (curZoom > maxZoom) {
            curZoom = maxZoom
        }
        val coords = locateTile(ll,curZoom)
        val utfGridStr =
                getUtfGrid(coords.tileX, coords.tileY, curZoom)

        if (utfGridStr != null) {
            try {
                val json = JSONObject(utfGridStr)
                val keys = json["keys"] as JSONArray
                val grid = json["grid"] as JSONArray
                // A one-key grid whose key is the empty string has no features under any cell.
                if (keys.length() == 1) {
                    val nullVal = keys.get(0)
                    if (nullVal == "") return false
                }
                // Grid cells are square. With 64 rows each cell spans 4 pixels, so offsets (130,
                // 70) select character 32 of row 17.
                val gridWidth = TILE_SIZE / grid.length()
                val gridHeight = gridWidth
                val x = coords.offsetX / gridWidth
                val y = coords.offsetY / gridHeight
                var gridData = grid.get(y).toString()
                // The grid character goes through charToIndex to a position in keys, and that key
                // is parsed as an integer to match the key_name column.
                val keyValue = Integer.parseInt(keys.get(charToIndex(gridData[x].toInt())).toString())
                tipData = getTileData(coords.tileX, coords.tileY, curZoom, keyValue)
                return true
            } catch (e: Exception) {
                Logger.log("getTipData() failed - on an overlay?")
            }

        }
        return false
    }

    // return a description of a location
    fun getDescription(ll: LatLng): String? {
        // Renders the full template section for the feature under ll. Returns null for the info
        // layout, when no feature is found, or when there is no full template.
        if (schema == SCHEMA_INFO) return null

        if (loadTipData(ll)) {
            return renderTemplate(KIND_FULL)
        }
        return null
    }

    /**
     * Resets both templates, then takes the text between {{#__teaser__}} and {{/__teaser__}} and
     * between {{#__full__}} and {{/__full__}} from the metadata template row. For
     * "{{#__teaser__}}A{{/__teaser__}}" the teaser is "A" and the full template stays null. A
     * section without its closing tag is also left null.
     */
    protected fun readTemplates() {
        var c: Cursor? = null

        teaserTemplate = null
        fullTemplate = null
        if (schema == SCHEMA_INFO) return

        try {
            c = database!!.rawQuery("SELECT value from metadata WHERE name = 'template'", null)
            if (c != null) {
                c.moveToFirst()
                if (!c.isAfterLast) {
                    val template = c.getString(0)!!
                    var teaserTagLocation = template.indexOf("{{#__teaser__}}")
                    if (teaserTagLocation >= 0) {
                        teaserTagLocation += "{{#__teaser__}}".length
                        // The search for the end tag starts after the opening tag, so the tag text
                        // is not part of the section.
                        val teaserEndLocation = template.indexOf("{{/__teaser__}}", teaserTagLocation)
                        if (teaserEndLocation >= 0) {
                            teaserTemplate = template.substring(teaserTagLocation, teaserEndLocation)
                        }
                    }
                    var fullTagLocation = template.indexOf("{{#__full__}}")
                    if (fullTagLocation >= 0) {
                        fullTagLocation += "{{#__full__}}".length
                        val fullEndLocation = template.indexOf("{{/__full__}}", fullTagLocation)
                        if (fullEndLocation >= 0) {
                            fullTemplate = template.substring(fullTagLocation, fullEndLocation)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (c != null) {
                c.close()
            }
        }
    }

    /**
     * Copies every field of tipData into a string map, turning JSON null into an empty string, and
     * renders the chosen section with Mustache; fields the template names but the map lacks render
     * as n/a. A null tipData throws inside the try and yields null.
     */
    private fun renderTemplate(kind: Int): String? {
        var template: String? = null
        val data = HashMap<String, String>()

        if (kind == KIND_TEASER) {
            template = teaserTemplate
        } else if (kind == KIND_FULL) {
            template = fullTemplate
        }

        try {
            for (i in 0 until tipData!!.names().length()) {
                val key = tipData!!.names().getString(i)
                var value: String
                if (tipData!!.isNull(key)) {
                    value = ""
                } else {
                    value = tipData!!.get(key).toString()
                }
                Logger.log("key=" + key + ", val=" + value)

                data.put(key, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // The elvis return leaves before compiling when the chosen section was not found or kind
        // matches neither constant.
        return Mustache.compiler().defaultValue("n/a").compile(template ?: return null).execute(data)
    }

    /**
     * Splits the rendered teaser into at most two plain-text parts: the first and second runs of
     * text outside tags. Returns null when no tip data loads or rendering fails, and ["???", ""]
     * when the teaser holds no text.
     */
    fun getTeaserParts(ll: LatLng): Array<String>? {
        var parts: Array<String>? = null
        if (loadTipData(ll)) {
            val desc = renderTemplate(KIND_TEASER) ?: return null
            Logger.log(desc)
            // turn break elements into divides
            val indices = ArrayList<Int>()

            // indices collects alternating start and end positions of text runs. A start is added
            // when a text character follows a tag or the beginning; an end is added when a tag
            // opens after text. Characters inside a tag add nothing, because inspace is false
            // there.
            var inBrBlock = false
            var inspace = true
            var i:Int = 0
            val arr = desc.toCharArray()
            for (ch:Char in arr){

                if (ch == '<') {
                    if (!inBrBlock and !inspace) {
                        indices.add(i)
                    }
                    inBrBlock = true
                    inspace = false
                } else if (ch == '>') {
                    inBrBlock = false
                    inspace = true
                } else if (ch == '\n' || ch == '\r') {
                    // line breaks are skipped
                } else {
                    if (inspace) {
                        indices.add(i)
                    }
                    inspace = false
                }
                i++
            }
            // Closes the last run at the string's end. Example: "<b>Granite</b><br>Coarse rock"
            // yields indices 3, 10, 18 and 29, giving the parts "Granite" and "Coarse rock".
            indices.add(i)


            parts = arrayOf("???", "")

            var thisPart = 1
            // thisPart takes the values 1 and 3, pairing indices 0 and 1 into parts[0] and indices
            // 2 and 3 into parts[1]; any further runs are ignored.
            while ((thisPart < indices.size) && (thisPart <=3)) {
                var start = indices.get(thisPart - 1)
                var end = indices.get(thisPart)


                var thisPartText:String = desc.substring(start,end)


                // add new part
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Html.fromHtml decodes entities and strips markup left in the run; API 24 and
                    // later take the mode argument.
                    parts[thisPart / 2] = Html.fromHtml(thisPartText,
                            Html.FROM_HTML_MODE_LEGACY).toString()
                } else {
                    parts[thisPart / 2] = Html.fromHtml(thisPartText).toString()
                }
                thisPart = thisPart + 2
            }


        } else {
            return null
        }

        return parts
    }

    // METADATA
        fun detectSchema() {
        // Any schema object named info selects the info layout; if the query fails, schema stays
        // flat.
        var c: Cursor? = null
            schema = SCHEMA_FLAT
        try {
            c = database!!.rawQuery("SELECT * FROM sqlite_master WHERE name='info'", null)
            if (c != null) {
                c.moveToFirst()
                if (!c.isAfterLast) {
                    schema = SCHEMA_INFO
                } else {
                    schema = SCHEMA_FLAT
                }

                // Clean up.
                c.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (c != null) {
                c.close()
            }
        }
    }

    protected fun readZoomRange() {
        // Does nothing without an open database, so the Int extremes remain. The info layout
        // stores z as 17 minus the zoom, so its minzoom column gives maxZoom: stored values 2 and
        // 5 become maxZoom 15 and minZoom 12.
        if (isDatabaseOpen()) {
            var c: Cursor? = null
            if (schema == SCHEMA_INFO) {
                val columns = arrayOf("minzoom", "maxzoom") // special case for INFO schema
                try {
                    c = database!!.query("info", columns,
                            "minzoom is not null",
                            null, null, null, null)
                    c!!.moveToFirst()
                    if (!c.isAfterLast) {
                        maxZoom = 17 - Integer.parseInt(c.getString(0))
                        minZoom = 17 - Integer.parseInt(c.getString(1));
                    }
                    // Clean up.
                    c.close()
                } catch (e: Exception) {
                } finally {
                    if (c != null) {
                        c.close()
                    }
                }
            } else {
                val columns = arrayOf("value")
                val whereArgs = arrayOf("minzoom")
                val maxWhereArgs = arrayOf("maxzoom")
                // The flat layout keeps each limit in its own metadata row, and each query has its
                // own try, so a missing minzoom row does not stop maxzoom from being read.
                try {
                    c = database!!.query("metadata", columns,
                            "name = ?",
                            whereArgs, null, null, null)
                    c!!.moveToFirst()
                    if (!c.isAfterLast) {
                        minZoom = c.getInt(0)
                    }
                    // Clean up.
                    c.close()
                } catch (e: Exception) {
                } finally {
                    if (c != null) {
                        c.close()
                    }
                }

                try {
                    c = database!!.query("metadata", columns,
                            "name = ?",
                            maxWhereArgs, null, null, null)
                    c!!.moveToFirst()
                    if (!c.isAfterLast) {
                        maxZoom = c.getInt(0)
                    }
                    c.close()
                } catch (e: Exception) {
                } finally {
                    if (c != null) {
                        c.close()
                    }
                }
            }
            Logger.log("max zoom=" + maxZoom.toString() + ", min zoom=" + minZoom.toString())
        }
    }

    protected fun readGeometryType() {
        val KEY_VALUE = "value"
        val KEY_NAME = "name"

        pointGeometry = false

        // Only the flat layout carries a description row, so info files and closed databases keep
        // pointGeometry false.
        if (!isDatabaseOpen() or (schema != SCHEMA_FLAT)) return
        // for now, assume presence of 'geometry=point' in description metasata is sufficient

        // read description
        val columns = arrayOf(KEY_VALUE)
        val whereArgs = arrayOf("description")
        var c: Cursor? = null
        try {
            c = database!!.query("metadata", columns,
                    "$KEY_NAME = ?",
                    whereArgs, null, null, null)
            c!!.moveToFirst()
            if (!c.isAfterLast) {
                val desc = c.getString(0)
                if (desc.lowercase().contains("geometry=point")) {
                    pointGeometry = true
                }
            }
            c.close()
        } catch (e: Exception) {
        } finally {
            if (c != null) {
                c.close()
            }
        }


    }

    fun getBounds(): LatLngBounds? {
        return bounds
    }

    fun readBounds() {
        // The flat layout parses the bounds value as west, south, east, north: "-5.5, 49.9, 2.0,
        // 55.8" gives south-west (49.9, -5.5) and north-east (55.8, 2.0). A missing row or a
        // malformed string leaves bounds unchanged.
        var c: Cursor? = null
        if (isDatabaseOpen()) {
            if (schema == SCHEMA_FLAT) {
                val KEY_VALUE = "value"
                val KEY_NAME = "name"
                // read bounds
                val columns = arrayOf(KEY_VALUE)
                val whereArgs = arrayOf("bounds")
                try {
                    c = database!!.query("metadata", columns,
                            "$KEY_NAME = ?",
                            whereArgs, null, null, null)
                    c!!.moveToFirst()
                    if (!c.isAfterLast) {
                        val boundsString = c.getString(0)
                        // Splits on commas followed by optional spaces; with fewer than four
                        // values the indexing throws and the catch ignores it.
                        val parts = boundsString.split(",\\s*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val w = parts[0].toDouble()
                        val s = parts[1].toDouble()
                        val e = parts[2].toDouble()
                        val n = parts[3].toDouble()
                        val northEast = LatLng(n, e)
                        val southWest = LatLng(s, w)
                        bounds = LatLngBounds(southWest, northEast)
                    }
                    c.close()
                } catch (ex: Exception) {
                } finally {
                    if (c != null) {
                        c.close()
                    }
                }

            } else {
                // get some envelope from the tiles table, at max zoom
                val columns = arrayOf("min(x)", "min(y)", "max(x)", "max(y)")
                try {

                    // Info tiles store z as 17 minus the zoom, so this selects the deepest level,
                    // which needs maxZoom already read by readZoomRange.
                    c = database!!.query("tiles", columns,
                            "z = (17-" + maxZoom + ")",
                            null, null, null, null)

                    c!!.moveToFirst()
                    if (!c.isAfterLast) {
                        val xMin = c.getInt(0)
                        val yMin = c.getInt(1)
                        val xMax = c.getInt(2)
                        val yMax = c.getInt(3)
                        // The east and south edges of a tile are the west and north edges of the
                        // next one.
                        val w = tileXToLng(xMin, maxZoom)
                        val s = tileYToLat(yMax + 1, maxZoom)
                        val e = tileXToLng(xMax + 1, maxZoom)
                        val n = tileYToLat(yMin, maxZoom)
                        val northEast = LatLng(n, e)
                        val southWest = LatLng(s, w)
                        bounds = LatLngBounds(southWest, northEast)
                    }
                    c.close()
                } catch (ex: Exception) {
                } finally {
                    if (c != null) {
                        c.close()
                    }
                }
            }
            Logger.log("bounds=" + bounds)
        }
    }

    protected fun readName(): String {
        // Only the flat layout has a metadata name; every other case or failure returns the empty
        // string.
        if (schema != SCHEMA_FLAT) return ""

        var name: String = ""
        if (isDatabaseOpen()) {
            val KEY_VALUE = "value"
            val KEY_NAME = "name"
            // read name
            var c:Cursor? = null
            val columns = arrayOf(KEY_VALUE)
            val whereArgs = arrayOf("name")
            try {
                c = database!!.query("metadata", columns,
                        "$KEY_NAME = ?",
                        whereArgs, null, null, null)
                c!!.moveToFirst()
                if (!c!!.isAfterLast) {
                    name = c!!.getString(0)
                }
                c!!.close()
            } catch (ex: Exception) {
            } finally {
                if (c != null) {
                    c!!.close()
                }
            }
        }
        return name
    }

    fun getMinZoom(): Int {
        return minZoom
    }

    fun isZoomSupported(zoom: Int): Boolean {
        // Inclusive at both ends; before readZoomRange finds values, the range spans every Int.
        return zoom in minZoom..maxZoom
    }

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // Returns NO_TILE when no database is open, below minZoom, or when the needed tile row is
        // missing. Zooms up to OVERZOOM_LIMIT levels past maxZoom are cropped from the covering
        // maxZoom tile and scaled up; deeper zooms get the fallback image.
        Logger.log(String.format("getTile = %d,%d,%d",x,y,zoom))
        // Recorded before any check, so loadTipData follows the zoom the map last asked for.
        currentZoom = zoom
        var rtn: Tile = TileProvider.NO_TILE
        if (isDatabaseOpen()) {
            if (isZoomSupported(zoom)) {
                // normal zoom
                val tile = queryTileImage(x, y, zoom)
                if (tile != null) {
                    rtn = Tile(TILE_SIZE, TILE_SIZE, tile)
                }
            } else if ((zoom > maxZoom) and (zoom <= maxZoom + OVERZOOM_LIMIT)) {
                // outside known zoom levels, but tiles can be synthesised
                val zoomDiff = zoom - maxZoom
                // Example: maxZoom 14, zoom 16, x 4101. Then mult is 4, scaledStartX 4100,
                // scaledTileSize 64 and scaledOffsetX 64, so the second 64-pixel column of tile
                // 1025 is enlarged to 256.
                var mult = Math.pow(2.0, zoomDiff.toDouble()).toInt()
                var scaledStartX = x / mult * mult
                var scaledStartY = y / mult * mult
                var scaledTileSize = TILE_SIZE/mult
                var scaledOffsetX = (x-scaledStartX) * scaledTileSize
                var scaledOffsetY = (y-scaledStartY) * scaledTileSize

                // retrieve maxZoom sized tile
                var startX = scaledStartX / Math.pow(2.0, zoomDiff.toDouble()).toInt()
                var startY = scaledStartY / Math.pow(2.0, zoomDiff.toDouble()).toInt()

                val tile = queryTileImage(startX, startY, maxZoom)
                if (tile != null) {
                    val base = BitmapFactory.decodeByteArray(tile, 0, tile.size)
                    var jpeg = true
                    // The PNG signature bytes decide the output format, so the synthesised tile is
                    // encoded like its source; anything else is treated as JPEG.
                    if (tile[1].toInt()==80 &&
                            tile[2].toInt() == 78 &&
                            tile[3].toInt() == 71) {
                        // bytes 1 to 3 = 80 78 71 (P N G)
                        jpeg = false
                    }
                    var overlay:Bitmap? = Bitmap.createBitmap(base,
                            scaledOffsetX,scaledOffsetY,
                            scaledTileSize,scaledTileSize)
                    // Scaling with the filter off repeats pixels instead of blending them.
                    overlay = Bitmap.createScaledBitmap(overlay,TILE_SIZE, TILE_SIZE, false)
                    if (overlay != null) {
                        val stream = ByteArrayOutputStream()
                        var format: Bitmap.CompressFormat
                        var quality:Int
                        if (jpeg) {
                            format = Bitmap.CompressFormat.JPEG
                            quality = 85
                        } else {
                            format = Bitmap.CompressFormat.PNG
                            quality = 100
                        }
                        overlay.compress(format, quality, stream)
                        rtn = Tile(TILE_SIZE, TILE_SIZE, stream.toByteArray())
                    }
                }
            } else if (( zoom > maxZoom + OVERZOOM_LIMIT ) and (fallbackBitmap != null)) {
                val stream = ByteArrayOutputStream()
                // The fallback is compressed again on every request; the bytes are not cached.
                fallbackBitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                rtn = Tile(TILE_SIZE, TILE_SIZE, stream.toByteArray())
            }
        }
        return rtn
    }

    // pixel position of a location, split into tile index and offset within the tile
    fun locateTile(ll: LatLng, zoom: Int): TileCoords {
        // lngToTileX and latToTileY return world pixel positions at the zoom; dividing by 256
        // gives the tile and the remainder gives the offset. Example at zoom 1, longitude 90:
        // pixel 384, tile 1, offset 128.
        val coords = TileCoords()
        val pixelX = lngToTileX(ll.longitude, zoom)
        coords.tileX = pixelX / TILE_SIZE
        coords.tileY = latToTileY(ll.latitude, zoom) / TILE_SIZE
        coords.offsetX = lngToTileX(ll.longitude, zoom) % TILE_SIZE
        coords.offsetY = latToTileY(ll.latitude, zoom) % TILE_SIZE
        return coords
    }

    // get a tile from the database
    protected fun queryTileImage(x: Int, y: Int, zoom: Int): ByteArray? {
        // Flat files count tile_row from the bottom, so y is flipped as in getUtfGrid; info files
        // use x and y as given and z as 17 minus the zoom. Returns the first matching blob or
        // null; query errors propagate to the caller.
        var rtn: ByteArray? = null
        val columns: Array<String>
        var selection: String?
        val values: Array<String?>
        if (schema == SCHEMA_FLAT) {
            columns = arrayOf("tile_data")
            val tr = (Math.pow(2.0, zoom.toDouble()) - y).toInt() - 1
            selection = "tile_row = ? AND tile_column = ? AND zoom_level = ?"
            values = arrayOf(tr.toString(), "" + x, "" + zoom)
        } else {
            columns = arrayOf("image")
            selection = "x = ? AND y = ? AND z = ?"
            values = arrayOf(x.toString(), y.toString(), (17 - zoom).toString())
        }
        val c = database!!.query("tiles", columns, selection, values, null, null, null)
        if (c != null) {
            c.moveToFirst()
            if (!c.isAfterLast) {
                rtn = c.getBlob(0)
            }
            c.close()
        }
        return rtn
    }

    companion object TileMath {
        private val LOG_TAG = "MBTilesProvider"
        private val TILE_SIZE = 256
        private val OVERZOOM_LIMIT = 3
        private val KIND_TEASER = 1
        private val KIND_FULL = 2
        private val SCHEMA_FLAT = 1
        private val SCHEMA_INFO = 2

        protected val tileSize: Int
            get() = TILE_SIZE

        /**
         * Decompresses a zlib stream into text using the platform default charset. One buffer, 50
         * times the input size, is reused on each pass, and each pass is appended to bos. The
         * needsInput check keeps input that ends early from looping forever, and end() in finally
         * frees the native inflater even when an error is thrown.
         */
        @Throws(IOException::class, DataFormatException::class)
        fun inflate(compressed: ByteArray?): String {
            val decompresser = Inflater()
            decompresser.setInput(compressed)
            val bos = ByteArrayOutputStream(compressed!!.size)
            val buf = ByteArray(compressed.size * 50)
            try {
                while (!decompresser.finished()) {
                    val count = decompresser.inflate(buf)
                    // an empty or truncated blob runs out of input before the stream ends
                    if (count == 0 && decompresser.needsInput()) throw DataFormatException("incomplete grid")
                    bos.write(buf, 0, count)
                }
            } finally {
                decompresser.end()
            }
            bos.close()
            val inflated = bos.toString()

            Logger.log("Original: " + compressed.size)
            Logger.log("Inflated: " + inflated.length)
            return inflated
        }

        /**
         * Converts a latitude to a Web Mercator world pixel y at the zoom, growing southward. ts
         * is half the world width, 256 shl (zoom - 1), and the equator maps to ts: at zoom 1 the
         * equator gives 256.
         */
        fun latToTileY(lat: Double, zoom: Int): Int {
            val ts = (tileSize shl zoom - 1).toDouble()
            val c = ts / Math.PI
            val l = Math.sin(lat * Math.PI / 180)

            val logPart = Math.log((1 + l) / (1 - Math.sin(lat * Math.PI / 180)))
            val c2 = c * logPart
            return Math.round(ts - c2 / 2).toInt()
        }

        /**
         * Converts a longitude to a world pixel x at the zoom: -180 maps to 0, 0 maps to ts, and
         * 180 maps to twice ts.
         */
        fun lngToTileX(lng: Double, zoom: Int): Int {
            val ts = (tileSize shl zoom - 1).toDouble()
            return Math.round(ts + lng * ts / 180).toInt()
        }

        /**
         * Gives the latitude of a tile row's north edge at the zoom; passing y + 1 gives its south
         * edge. At zoom 1, row 1 gives latitude 0.
         */
        fun tileYToLat(yTile: Int, zoom: Int): Double {
            val n = Math.PI - 2.0 * Math.PI * yTile / Math.pow(2.0, zoom.toDouble())
            return Math.toDegrees(Math.atan(Math.sinh(n)))
        }

        /**
         * Gives the longitude of a tile column's west edge: at zoom 1, column 1 gives 0.
         */
        fun tileXToLng(xTile: Int, zoom: Int): Double {
            return xTile / Math.pow(2.0, zoom.toDouble()) * 360 - 180
        }
    }
}
