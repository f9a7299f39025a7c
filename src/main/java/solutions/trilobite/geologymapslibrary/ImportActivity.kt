/*
 * Imports a file handed to the activity by an intent. KML and CSV files are parsed into trails and
 * locations in the shared trail database, while mbtiles and GeoJSON files are copied into map
 * folders. onCreate picks the path from the mime type and opens the URI through the content
 * resolver. For binary or GeoJSON types it first sniffs 20 bytes with detectFileType, so
 * saveMbtiles or saveGeojson must restore those consumed bytes from the shared header fields.
 * Feature ids come from the companion counter featureCount, which is seeded from preferences,
 * advanced by each inserted trail or location and stored again after a KML or CSV import; each
 * path ends in an alert dialog that returns to MainActivity.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import app.trail.MapUtils
import app.trail.TrailDatabase
import csv.CsvReader
import ui.BaseActivity
import com.google.android.gms.maps.model.LatLng
import prefs.LicenseStore
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import logging.Logger

/**
 * All the import work runs inside onCreate; the other lifecycle method only logs.
 */
class ImportActivity : BaseActivity() {
    private val tag = "ImportActivity"

    /**
     * Return codes of detectFileType, compared in onCreate's when branches and again in the rename
     * step of the dialog.
     */
    private val typeGeojson = 1
    private val typeMbtiles = 2
    private val typeUnknown = 3
    /**
     * Text for the mbtiles/GeoJSON dialog, chosen from the result code in each branch of onCreate.
     */
    private var message = ""
    /**
     * Holds the first 20 bytes consumed by detectFileType; saveMbtiles writes them back first and
     * saveGeojson prepends header, so detectFileType must run before either save method.
     */
    private val headerBytes = ByteArray(20)
    /**
     * String form of headerBytes, refreshed by detectFileType and prepended to the GeoJSON text.
     */
    private var header = String(headerBytes)
    private val defaultName = "imported"
    /**
     * Code of the last import or save, read by both dialogs in onCreate; 0 means success on every
     * path.
     */
    private var result = 0
    /**
     * Preference store that keeps the feature id counter between imports; the editor is created
     * once in onCreate.
     */
    private var prefs: LicenseStore? = null
    private var prefsEditor: LicenseStore.PreferenceEditor? = null

    /**
     * Validates the rest of the stream as one JSON object and writes it into the features folder,
     * returning 0 on success, 1 for invalid JSON and 2 when the write fails.
     */
    fun saveGeojson(inputStream: FileInputStream, context: Context, filename: String): Int {
        // Only the bytes after the 20 already read by detectFileType remain in the stream, so
        // header is joined back on before parsing and writing.
        val fullText = inputStream.bufferedReader().use { it.readText() }
        try {
            // Parsing is only a check: if the rebuilt text is not a single JSON object, 1 is
            // returned and nothing is written.
            JSONObject(header + fullText)
        } catch (jsonEx: JSONException) {
            return 1
        }

        val folderName = context.getString(R.string.features_folder)
        // writeText replaces any existing file of the same name in the features folder.
        val filePath = MapUtils.getMapFolderPath(folderName, context) + "/" + filename
        val file = File(filePath)
        try {
            file.writeText(header + fullText)
        } catch (e: Exception) {
            return 2
        }

        return 0
    }

    /**
     * Copies the SQLite stream into the maps folder under filename, returning 0 on success and 1
     * on any IO failure.
     */
    fun saveMbtiles(inputStream: FileInputStream, context: Context, filename: String): Int {
        val folderName = context.getString(R.string.maps_folder)
        val dbPath = MapUtils.getMapFolderPath(folderName, context) + "/" + filename

        try {
            FileOutputStream(dbPath).use { fos ->
                fos.write(headerBytes)
                // Copies in 10240-byte chunks and writes only len bytes of a short read; for
                // example 25000 remaining bytes go out as 10240, 10240 and 4520.
                val buffer = ByteArray(10240)
                while (true) {
                    val len = inputStream.read(buffer)
                    if (len == -1) {
                        break
                    }
                    if (len == buffer.size) {
                        fos.write(buffer)
                    } else {
                        fos.write(buffer, 0, len)
                    }
                }
            }
        } catch (e: IOException) {
            // A failed copy leaves any partly written file in place and returns 1, which onCreate
            // turns into the failure message.
            e.printStackTrace()
            return 1
        }

        return 0
    }

    /*
     * Build a file name from the last path segment of the url, or use the default name
     */
    fun buildFileName(url: String, extension: String): String {
        // Finds the first case-sensitive ".ext" anywhere in the URL; for "a.mbtiles/b" extPos is 1
        // but slashPos is 9, so the check below falls back to the default name.
        val extPos = url.indexOf("." + extension, 0, false)
        if (extPos != -1) {
            val slashPos = url.lastIndexOf('/')

            // The segment after the last slash must hold at least one character before the
            // extension; for example "a/.mbtiles" gives slashPos = 1 and extPos = 2, so the default
            // name is used.
            if (extPos < slashPos + 2) {
                return defaultName + "." + extension
            }

            // substring keeps the dot at extPos, so "x/maps/area.mbtiles?y" becomes "area.mbtiles"
            // with any text after the extension dropped.
            return url.substring(slashPos + 1, extPos + 1) + extension
        }

        // A URL without ".ext", such as a content URI ending in a numeric id, gives
        // "imported.mbtiles" or "imported.geojson".
        return defaultName + "." + extension
    }

    /*
     * Read the first characters of the file to identify its type
     */
    fun detectFileType(inputStream: FileInputStream): Int {
        // Reads single bytes; at end of stream read() returns -1, stored as byte -1, so a file
        // shorter than 20 bytes still fills the whole buffer.
        for (n in 0..19) {
            headerBytes[n] = inputStream.read().toByte()
        }

        header = String(headerBytes)
        // SQLite database files begin with the text "SQLite format 3", so any SQLite database is
        // treated as mbtiles.
        if (header.startsWith("SQLite")) {
            return typeMbtiles
        } else if (header.trim()[0] == '{') {
            return typeGeojson
        }

        return typeUnknown
    }

    /*
     * Parse the KML and insert trail/location details in the database
     */
    fun importKml(iStream: FileInputStream, ctx: Context): Int {
        // Returns 0 on success, 1 when the database cannot be opened and 2 when parsing or an
        // insert throws; each trail and location takes the next featureCount value.
        val appContext = ctx.applicationContext
        val accessor = MainActivity.accessor
        var placemarks: NodeList
        var geometries: NodeList
        var schemaData: NodeList
        var simpleData: NodeList

        // The database object lives on MainActivity.accessor and is created here when absent, so
        // the import does not depend on the main screen having opened it.
        if (accessor.trailDatabase == null) {
            accessor.trailDatabase = TrailDatabase()
        }

        // On an open failure nothing is parsed and no transaction is begun.
        if (accessor.trailDatabase!!.open(appContext!!, true) != 0) {
            Toast.makeText(appContext, "ERROR INITIALISING TRAILS & LOCATIONS DATABASE - \${error}", Toast.LENGTH_SHORT).show()
            return 1
        }

        Logger.log("readKmlFile()")
        // All inserts for this file share one transaction, ended however the reading ends.
        accessor.trailDatabase!!.beginTransaction()
        try {
            val dbFactory = DocumentBuilderFactory.newInstance()
            // Reject DOCTYPE declarations so that external entities are never resolved
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                // Feature not supported by this parser
            }
            val dBuilder = dbFactory.newDocumentBuilder()
            // The whole stream is parsed into a DOM before the first insert.
            val doc = dBuilder.parse(iStream)

            // getElementsByTagName searches all descendants, so Placemarks nested in Folders or
            // Documents at any depth are found.
            placemarks = doc.getElementsByTagName("Placemark")
            var placemark: Element
            for (sx in 0 until placemarks.length) {
                if (placemarks.item(sx).nodeType == Node.ELEMENT_NODE) {
                    placemark = placemarks.item(sx) as Element
                    val placemarkName = MapUtils.getXmlChildText("name", placemark).trim()
                    // A var because an empty description may be filled from SchemaData further
                    // down.
                    var placemarkDescr = MapUtils.getXmlChildText("description", placemark).trim()

                    // Is it a Point, Polygon or LineString?
                    val coordTypes = listOf("Point", "Polygon", "LineString")
                    for (coordType in coordTypes) {
                        // Descendant search again, so each geometry inside a placemark, for
                        // example several inside a MultiGeometry, becomes its own feature with the
                        // same name and description.
                        geometries = placemark.getElementsByTagName(coordType)
                        for (nx in 0 until geometries.length) {
                            if (geometries.item(nx).nodeType == Node.ELEMENT_NODE) {
                                val geometry = geometries.item(nx) as Element
                                // Normalises KML "lon,lat,alt lon,lat,alt" tuples, on one line or
                                // several, to one CSV line per coordinate so CsvReader yields one
                                // point per line.
                                val coordsStr = MapUtils.getXmlChildText("coordinates", geometry).trim().replace(", ", ",").replace(Regex("\\s+"), "\n")

                                // build a string of SchemaData child nodes for description with -
                                // child name  :  child value
                                // for example - Author: Name
                                if (placemarkDescr == "") {
                                    // Only the first SchemaData element is read, and only while
                                    // the description is still empty.
                                    schemaData = placemark.getElementsByTagName("SchemaData")
                                    if (schemaData.length > 0) {
                                        val sd = schemaData.item(0) as Element
                                        if (sd.nodeType == Node.ELEMENT_NODE) {
                                            simpleData = sd.getElementsByTagName("SimpleData")

                                            for (ix in 0 until simpleData.length) {
                                                val fieldValue = MapUtils.getNodeText(simpleData.item(ix))
                                                val fieldName = simpleData.item(ix).attributes.getNamedItem("name").nodeValue

                                                // Include non-blank values only
                                                if (fieldName != null && fieldValue != "") {
                                                    // Each named value adds a line such as "Author:
                                                    // Name" followed by a newline.
                                                    placemarkDescr += fieldName + ": " + fieldValue + '\n'
                                                } else if (fieldValue != "") {
                                                    placemarkDescr += fieldValue + '\n'
                                                }
                                            }
                                        }
                                    }
                                }

                                // OK - now import the data
                                if (coordsStr != "") {
                                    // The normalised coordinate text is re-read as CSV so each
                                    // line splits into longitude, latitude and altitude fields.
                                    val inputStream = ByteArrayInputStream(coordsStr.toByteArray())
                                    val reader = CsvReader(InputStreamReader(inputStream))

                                    // A Point becomes one location; Polygon and LineString become
                                    // a trail plus one coordinate row per point.
                                    if (coordType == "Point") {
                                        // Import the Point feature as a location
                                        reader.readLine()?.let {
                                            // Only the first coordinate of a Point is used; the
                                            // counter is incremented before the insert, so the
                                            // first feature gets firstId.
                                            featureCount++
                                            accessor.trailDatabase!!.insertLocation(
                                                    featureCount,
                                                    placemarkName,
                                                    placemarkDescr,
                                                    TrailDatabase.companion.defaultColour.substring(1),
                                                    LatLng(it[1].toDouble(), it[0].toDouble())
                                            )

                                            Logger.log("Locn #" + featureCount + ": " + placemarkName + " | " + placemarkDescr)
                                        }
                                    } else {
                                        // Import Polygon / LineString as a new trail
                                        var flds = reader.readLine()
                                        // A trail row is created only when at least one coordinate
                                        // exists, and the loop below starts with that same first
                                        // line.
                                        if (flds != null) {
                                            featureCount++
                                            accessor.trailDatabase!!.insertTrail(featureCount, placemarkName, placemarkDescr)

                                            Logger.log("Trail #" + featureCount + ": " + placemarkName + " | " + placemarkDescr)
                                        }

                                        while (flds != null) {
                                            // Every KML coordinate gets 20.0 as its third value,
                                            // where the CSV path passes the file's speed column.
                                            accessor.trailDatabase!!.insertCoord(featureCount,
                                                    LatLng(flds[1].toDouble(), flds[0].toDouble()),
                                                    20.0)

                                            flds = reader.readLine()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed XML, a coordinate line with fewer than two fields or a non-numeric value
            // aborts the rest of the file with result 2.
            e.printStackTrace()
            return 2
        } finally {
            // Runs on success and on the error return alike, so the transaction begun above is
            // always ended.
            accessor.trailDatabase!!.endTransaction()
        }

        return 0
    }

    /*
     * Parse the CSV and insert trail/location details in the database
     */
    fun importCsv(reader: Reader, ctx: Context): Int {
        // Returns 0 on success, 1 when the database cannot be opened and 2 for an empty file, a
        // wrong header or a bad row.
        val appContext = ctx.applicationContext
        val accessor = MainActivity.accessor
        if (accessor.trailDatabase == null) {
            accessor.trailDatabase = TrailDatabase()
        }
        if (accessor.trailDatabase!!.open(appContext!!, true) != 0) {
            Toast.makeText(appContext, "ERROR INITIALISING TRAILS & LOCATIONS DATABASE - \${error}", Toast.LENGTH_SHORT).show()
            return 1
        }
        // Trail id of the previous row; -1 makes the first row of a trails file start a new trail
        // unless its own id is -1.
        var id = -1

        val csvReader = CsvReader(reader)
        // An empty file has no header and is rejected with result 2.
        val flds = csvReader.readLine() ?: return 2

        // File should have 6 or 7 fields
        if (flds.size != 6 && flds.size != 7) return 2

        // But if is does, importing can proceed
        flds[0].let {
            // The first five header names must be exactly id, title, descr, longitude, latitude;
            // for example "id,title,descr,longitude,latitude,colour" is a locations file.
            if (it == "id" && flds[1] == "title" && flds[2] == "descr" && flds[3] == "longitude" && flds[4] == "latitude") {
                // A 6-field header must end in srid or colour.
                if (flds.size == 6 && flds[5] != "srid" && flds[5] != "colour") return 2
                // A 7-field header must end in speed then srid, which marks a trails file.
                if (flds.size == 7 && (flds[5] != "speed" || flds[6] != "srid")) return 2
                // The transaction starts only after the header is accepted, so a rejected header
                // returns before any insert.
                accessor.trailDatabase!!.beginTransaction()
                try {
                    // If 6 fields this is a locations file
                    if (flds.size != 7) {
                        // Reads rows until readLine returns null, where the elvis branch breaks
                        // the loop; each row becomes one location.
                        while (true) {
                            csvReader.readLine()?.let { fs ->
                                featureCount++
                                // If 'colour' field is not found insert default colour
                                val colour = try {
                                    // The colour column is used only when the header names column
                                    // 5 "colour"; a row too short to hold it falls back to the
                                    // default.
                                    if (flds[5] == "colour") fs[5] else TrailDatabase.companion.defaultColour.substring(1)
                                } catch (ex: IndexOutOfBoundsException) {
                                    TrailDatabase.companion.defaultColour.substring(1)
                                }

                                // Longitude is column 3 and latitude column 4, so they are passed
                                // in reverse order to LatLng.
                                accessor.trailDatabase!!.insertLocation(
                                        featureCount,
                                        fs[1],
                                        fs[2],
                                        colour,
                                        LatLng(fs[4].toDouble(), fs[3].toDouble())
                                )

                                Logger.log("" + featureCount + "|" + fs[1] + "|" + fs[2] + "|" + fs[3])
                            } ?: break
                        }
                    } else {
                        // Else it is a trails file
                        var flds = csvReader.readLine()
                        // Rows are grouped by consecutive trail id; ids 7, 7, 8 make two trails,
                        // while 7, 8, 7 make three because only a change from the previous row is
                        // detected.
                        while(flds != null) {
                            // flds[0] is trail id
                            val newId = flds[0].toInt()
                            // has the trail id changed?
                            if (newId != id) {
                                // Each new trail takes the next counter value, and the coordinates
                                // that follow attach to it through featureCount.
                                featureCount++

                                accessor.trailDatabase!!.insertTrail(
                                        featureCount,
                                        flds[1],
                                        flds[2]
                                )

                                Logger.log("%s|%s|%s|%s", featureCount.toString(), flds[1], flds[2], flds[3])
                                id = newId
                            }

                            // Column 5 holds the speed value of this point.
                            accessor.trailDatabase!!.insertCoord(
                                    featureCount,
                                    LatLng(flds[4].toDouble(), flds[3].toDouble()),
                                    flds[5].toDouble()
                            )

                            flds = csvReader.readLine()
                        }
                    }
                } catch (e: Exception) {
                    // a row with a missing or non-numeric field ends the import
                    e.printStackTrace()
                    return 2
                } finally {
                    // Ends the transaction and closes the reader on success and on the error
                    // return.
                    accessor.trailDatabase!!.endTransaction()
                    csvReader.close()
                }
            } else {
                // Any other first-field name, or a later name that does not match, rejects the
                // file without opening a transaction.
                return 2
            }
        }
        // Also reached by a file holding only a valid header, which inserts nothing.
        return 0
    }

    /*
     * Return to main page
     */
    fun returnToMain() {
        // Tells the main screen to reload its spinners, then brings the existing MainActivity to
        // the front instead of stacking a new one.
        MainActivity.accessor.spinnersNeedReload = true
        val intent = Intent(this@ImportActivity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    /*
     * On creating the ImportActivity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("onCreate()")
        // Reset because the companion flag outlives earlier instances of this activity.
        imported = false

        // Reset the first Id counter ready for import transaction
        prefs = LicenseStore(applicationContext, "PREFS_PASSWORD_PLACEHOLDER")
        // Auto-commit is switched off; the new counter is stored by putInt followed by apply after
        // a KML or CSV import.
        prefsEditor = prefs!!.edit()
        prefsEditor!!.setAutoCommit(false)
        // The counter resumes from its stored value, or 1000 when none is stored; with 1000
        // stored, firstId is 1001 and the first imported feature gets 1001.
        featureCount = prefs!!.getInt(getString(R.string.trailIdName), 1000)
        firstId = featureCount + 1

        // Determine type of import from the intent
        val intent = intent
        // a share (SEND) carries the file as its stream
        if (intent.data == null) intent.setDataAndType(intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.type)
        // Scheme and mime type are read after the share fallback, so a shared stream is handled
        // like an opened file.
        val action = intent.action
        val scheme = intent.scheme
        var mimeType = intent.getType()
        Logger.log("** Action: %s, URL: %s, mimeType: %s", action, intent.dataString, mimeType)

        var fileName = ""
        var fileTypeLabel = ""
        var title = "??"

        // Accepts any content URI, or another scheme only with one of the listed mime types; a
        // null scheme or type skips the import and shows no dialog.
        if (scheme != null && mimeType != null && (scheme.compareTo("content") == 0 || mimeType.compareTo("text/csv") == 0 || mimeType.compareTo("application/vnd.google-earth.kml+xml") == 0 || mimeType.compareTo("application/vnd.geo+json") == 0 || mimeType.compareTo("application/x-binary") == 0)) {
            // Retrieve the uri of the file selected in a file manager
            val importUrl = intent.dataString
            Logger.log("Action: %s, URL: %s, mimeType: %s", action, importUrl, mimeType)

            intent.data?.let { returnUri ->
                Logger.log("URI: $returnUri")

                // A mimeType query parameter in the URI overrides the intent's type.
                val uriMimeType: String = returnUri.getQueryParameter("mimeType") ?: ""

                // Use the embedded mimeType if present
                if (uriMimeType != "") mimeType = uriMimeType
                Logger.log("URI mimeType: $mimeType")

                // Use descriptor to access the uri
                val pfd = try {
                    // The file is read through a descriptor from the content resolver.
                    contentResolver.openFileDescriptor(returnUri, "r")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    Logger.log("CSV / KML / GEOJSON file descriptor not found.")
                    // A missing file only logs and returns, so no dialog is shown.
                    return
                }
                val fd = pfd!!.fileDescriptor

                // Open the file ready for reading
                val stream = FileInputStream(fd)

                // KML and CSV set imported so the summary dialog at the end reports the count of
                // added features.
                if (mimeType == "application/vnd.google-earth.kml+xml") {
                    title = "KML"
                    result = importKml(stream, this)
                    imported = true
                }

                if (mimeType == "text/csv" || mimeType == "text/comma-separated-values") {
                    title = "CSV"
                    result = importCsv(InputStreamReader(stream), this)
                    imported = true
                }

                // GeoJSON and the generic binary types are sniffed by header because the mime type
                // cannot tell mbtiles from geojson.
                if (mimeType == "application/octet-stream" || mimeType == "application/x-binary" || mimeType == "application/vnd.geo+json") {
                    // Consumes the first 20 bytes of the stream, which the save methods then
                    // restore.
                    val fileType = detectFileType(stream)
                    when (fileType) {
                        typeMbtiles -> {
                            // The name is derived from the data string, so a URI without the
                            // extension saves under the default name and the dialog asks for a new
                            // one.
                            fileName = buildFileName(importUrl!!, "mbtiles")
                            result = saveMbtiles(stream, this, fileName)
                            fileTypeLabel = "Mbtiles"
                            if (result == 0) {
                                // A default file name turns the success message into a prompt to
                                // rename.
                                message = if (fileName == "$defaultName.mbtiles") {
                                    "Type a name for the new mbtiles file"
                                } else {
                                    "$fileTypeLabel file '$fileName' imported"
                                }
                            }
                            if (result == 1) {
                                message = "Import of mbtiles file failed."
                            }
                        }
                        typeGeojson -> {
                            fileName = buildFileName(importUrl!!, "geojson")
                            result = saveGeojson(stream, this, fileName)
                            fileTypeLabel = "Geojson"
                            if (result == 0) {
                                message = if (fileName == "$defaultName.geojson") {
                                    "Type a name for the new data layer. " +
                                            "Afterwards, select this data layer to view the data"
                                } else {
                                    "$fileTypeLabel file '$fileName' imported"
                                }
                            }
                            if (result == 1) {
                                // geojson specific error message
                                message = "File is not a valid geojson file."
                            }
                            if (result == 2) {
                                // geojson specific error message
                                message = "Imported geojson file could not be saved."
                            }
                        }
                        else -> {
                            // An unrecognised file writes nothing and leaves result unchanged, so
                            // the dialog shows only this message with an OK button.
                            message = "File is not recognised as either Geojson or Mbtiles"
                        }
                    }

                    // Produce the alert dialog to handle any of the mbtiles/geojson result values
                    val appName = MapUtils.getAppString(applicationContext, "app_name")
                    val adb = AlertDialog.Builder(this)
                            .setTitle(appName)

                    adb.setMessage(message)

                    // Allow the newly saved file to be renamed
                    if (result == 0 && (fileName == "$defaultName.mbtiles" || fileName == "$defaultName.geojson")) {
                        // The rename box is prefilled with a timestamp id, which becomes the file
                        // name if left unedited.
                        val edit = EditText(this)
                        edit.append(MapUtils.timeStampId().toString())
                        adb.setView(edit)
                        adb.setPositiveButton("OK") { dialog, which ->
                            // After importing geoJSON/mbTiles the new data layer can now be renamed and saved.
                            var layerName = edit.text.toString()

                            // Remove any invalid file system character
                            val pattern = "[^\\w\\s]"
                            // Strips every character other than letters, digits, underscore and
                            // whitespace; "My Map!" becomes "My Map", then "My_Map.geojson" below.
                            layerName = layerName.replace(Regex(pattern), "")

                            // Rename the file
                            if (layerName != "") {
                                // fileType is captured from the enclosing block, so the rename
                                // targets the folder the file was saved in.
                                if (fileType == typeGeojson) {
                                    val folderPath = MapUtils.getMapFolderPath(getString(R.string.features_folder), this@ImportActivity)
                                    val oldFile = File("$folderPath/$fileName")
                                    val newFile = File("$folderPath/" + layerName.replace(" ", "_") + ".geojson")
                                    // Leaving the field blank keeps the default-named file as
                                    // saved.
                                    oldFile.renameTo(newFile)
                                } else if (fileType == typeMbtiles) {
                                    val folderPath = MapUtils.getMapFolderPath(getString(R.string.maps_folder), this@ImportActivity)
                                    val oldFile = File("$folderPath/$fileName")
                                    val newFile = File("$folderPath/" + layerName.replace(" ", "_") + ".mbtiles")
                                    oldFile.renameTo(newFile)
                                }
                            }

                            // Both buttons return to the main screen and close this activity once
                            // the user has answered.
                            returnToMain()
                            finish()
                        }
                    } else {
                        // no rename possible so simply show the message
                        adb.setNeutralButton("OK") { dialog, which ->
                            // Dismiss the dialog
                            dialog.cancel()
                            returnToMain()
                            finish()
                        }
                    }

                    // Display rename dialog / message only dialog
                    adb.create().show()
                }

                // Save the feature count at its new level
                if (imported) {
                    // Stores the counter so the next import continues after the last id used here.
                    prefsEditor!!.putInt(getString(R.string.trailIdName), featureCount)
                    prefsEditor!!.apply()
                    // With firstId this bounds the ids added in this import.
                    lastId = featureCount
                }
                // The descriptor is closed after the import has finished reading the stream.
                pfd.close()
            }
        }

        // Only KML and CSV imports reach this summary, including failed ones.
        if (imported) {
            // For example, with firstId 1001 and three features added, lastId is 1003 and the
            // count is 1003 - 1001 + 1 = 3.
            val layerCount = lastId - firstId + 1
            val appName = MapUtils.getAppString(applicationContext, "app_name")
            val builder = AlertDialog.Builder(this@ImportActivity)
            builder.setTitle(appName)
            builder.setMessage(
                when (result) {
                    0 -> "$layerCount features read from the $title file.\nView the imported data in $appName."
                    // Both importKml and importCsv return 1 only when the database cannot be
                    // opened.
                    1 -> "Error occurred when connecting the trails/locations database."
                    else -> if (title == "KML") {
                        "Error occurred while reading the $title file."
                    } else {
                        "The CSV file is not a valid locations/trails CSV file."
                    }
                }
            )

            // Returns to the existing MainActivity without setting the spinner reload flag that
            // returnToMain sets.
            builder.setNeutralButton("OK") { dialog, which ->
                val mainIntent = Intent(this@ImportActivity, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(mainIntent)
                finish()
            }

            builder.create().show()
        }
    }

    /**
     * Only logs; the import has finished before the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("onDestroy()")
    }

    /**
     * Shared state read outside this activity; firstId and lastId can be set only from this class.
     */
    companion object {
        /**
         * True once a KML or CSV import has run in the current onCreate.
         */
        var imported = false
        /**
         * First feature id this import can assign, one past the stored counter.
         */
        var firstId = 0
            private set
        /**
         * Counter value after the last import that stored it.
         */
        var lastId = 0
            private set
        /**
         * Shared with importKml and importCsv, which increment it before each insert.
         */
        var featureCount = 0     // last feature id assigned

    }
}
