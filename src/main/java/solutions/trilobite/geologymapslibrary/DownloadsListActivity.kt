/*
 * Shows a list of downloadable maps read from a JSON feed, together with map and feature files
 * already on the device. The feed URL comes from the intent's "url" extra, or from an app string
 * when there is none. onCreate opens the preference store and then starts a background thread that
 * calls requestJson. The response handler stores the array in statewideJson, may switch mode, and
 * calls buildItemList, which fills items and attaches MapsAdapter and the row click handler. The
 * mode field is shared by the adapter, the list builder and the click handler, and decides which
 * JSON keys (description or title) each of them reads.
 */
package solutions.trilobite.geologymapslibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.trail.FeaturePlotter
import app.trail.MapUtils
import app.trail.RequestQueueManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import prefs.LicenseStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import logging.Logger

class DownloadsListActivity : AppCompatActivity() {

    private lateinit var listView : ListView
    /**
     * Array taken from the response's "Statewide" or "list" key; it stays null until requestJson's
     * listener sets it, and buildItemList dereferences it with !!.
     */
    private var statewideJson : JSONArray? = null
    /**
     * Backing list for MapsAdapter and the click handler, so adapter positions are indices into
     * it; showRemoveDialog removes local-file rows from it directly.
     */
    private val items : ArrayList<JSONObject> = ArrayList()

    /**
     * Initialised in onCreate; the editor has auto-commit turned off, so every put must be
     * followed by apply(), as showRemoveDialog does.
     */
    private lateinit var prefs: LicenseStore
    private lateinit var prefsEditor: LicenseStore.PreferenceEditor

    /**
     * With no "url" extra the mode becomes MODE_LAYERS; a response holding "Statewide" switches it
     * to MODE_TITLE; otherwise it stays at the default MODE_DESCRIPTION.
     */
    val MODE_LAYERS : Int = 1
    val MODE_TITLE : Int = 2
    val MODE_DESCRIPTION : Int = 3
    private var mode = MODE_DESCRIPTION

    /**
     * Inner so it can read mode and call the activity's getString, loadImage and showRemoveDialog.
     */
    inner class MapsAdapter(private val activity: Activity, private val mapsList: ArrayList<JSONObject>) :
        ArrayAdapter<JSONObject>(activity, R.layout.downloads_item, mapsList) {

        /**
         * Kept so the remove button's click listener can pass this adapter to showRemoveDialog for
         * notifyDataSetChanged.
         */
        private val self = this

        /**
         * convertView is never reused: a fresh row is inflated for every call, with the layout
         * chosen from rowType and the texts taken from the entry's JSON according to mode.
         */
        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val rowView: View
            var title = ""
            var subtitle = ""
            // Defaults to "heading", so an entry whose keys cannot be read falls back to the
            // button-less heading layout.
            var rowType = "heading"

            // JSONObject.get throws for a missing key. In layers or description mode a missing
            // "type" leaves rowType as "heading"; in title mode a missing "type" falls back to
            // "mbtiles".
            try {
                title = mapsList[position].get("name").toString()
                if ((mode == MODE_LAYERS) || (mode == MODE_DESCRIPTION) ) {
                    subtitle = mapsList[position].get("description").toString()
                } else if  (mode == MODE_TITLE) {
                    subtitle = mapsList[position].get("title").toString()
                }
                if ( (mode == MODE_LAYERS) || (mode == MODE_DESCRIPTION) ) {
                    rowType = mapsList[position].get("type").toString()
                } else if (mode == MODE_TITLE) {
                    try {
                        rowType = mapsList[position].get("type").toString()
                    } catch ( e : Exception ) {
                        rowType = "mbtiles"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val inflater = activity.layoutInflater
            val btnOption: TextView?
            val btnThumbnail: ImageView?
            val btnRemove: ImageButton?
            var txtOption: TextView? = null

            // Three layouts: heading rows have no buttons, webpage/json rows have only a
            // thumbnail, and every other type (mbtiles, geojson, tiledmap) gets remove, thumbnail
            // and option views.
            if (rowType == "heading") {
                rowView = inflater.inflate(R.layout.downloads_item_head, parent, false)
                btnOption = null
                btnThumbnail = null
                btnRemove = null
            } else if (rowType == "webpage" || rowType == "json") {
                rowView = inflater.inflate(R.layout.downloads_item_url, parent, false)
                btnThumbnail = rowView.findViewById<View>(R.id.btnThumbnail1) as ImageView
                btnOption = null
                btnRemove = null
            }  else {
                rowView = inflater.inflate(R.layout.downloads_item, parent, false)
                btnRemove = rowView.findViewById<View>(R.id.btnRemove) as ImageButton
                btnThumbnail = rowView.findViewById<View>(R.id.btnThumbnail1) as ImageView
                btnOption = rowView.findViewById<View>(R.id.btnOption) as TextView
            }

            val btnTitle: TextView = rowView.findViewById<View>(R.id.btnTitle1) as TextView
            val btnDesc : TextView = rowView.findViewById<View>(R.id.btnDetails) as TextView
            // Looked up as nullable because not every layout is known to contain txtOption; the !!
            // uses below rely on the layouts that branch reaches.
            val optionView: TextView? = rowView.findViewById(R.id.txtOption)
            if (optionView != null) {
                txtOption = optionView
            }

            try {
                // For example "Broken_Hill.geojson" is shown as "Broken Hill".
                btnTitle.text = title.replace("_", " ").replace(".geojson", "")

                // Local-file rows are built in buildItemList with this description. The check
                // comes before the type checks, so a local geojson row lands here rather than in
                // the download branch. The description shows the file's size, MAP or GEOJSON, and
                // its modification date as dd/MM/yyyy.
                if (subtitle == getString(R.string.label_local_file)) {

                    btnThumbnail!!.visibility = View.INVISIBLE
                    btnOption!!.visibility = View.INVISIBLE
                    txtOption!!.visibility = View.INVISIBLE

                    val urlString = mapsList[position].get("url").toString()
                    val file = File(urlString)
                    if (file.exists()) {
                        val size = file.length()
                        val df = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        val date = df.format(Date(file.lastModified()))

                        var strType = "MAP"
                        if ( file.extension == "geojson" ) strType = "GEOJSON"

                        val sizeLabel = "" + MapUtils.formatFileSize(size) + " - " + strType + " " + date

                        // A path containing "/emulated/" is treated as internal storage; any other
                        // path gets the "(SD card)" suffix.
                        if (urlString.contains("/emulated/")) {
                            btnDesc.text = sizeLabel
                        } else {
                            btnDesc.text = "$sizeLabel (SD card)"
                        }
                    }
                } else if (rowType == "heading") {
                    // Disabled so that the click handler, which checks view.isEnabled, ignores
                    // heading rows.
                    rowView.isEnabled = false
                    btnTitle.typeface = MainActivity.accessor.boldFont
                    btnDesc.text = subtitle
                } else if (rowType == "json") {
                    btnDesc.text = subtitle
                    txtOption!!.text = " LIST "

                    val thumbnailUrl = mapsList[position].get("thumbnail").toString()
                    loadImage(thumbnailUrl, btnThumbnail)

                } else if (rowType == "webpage") {
                    btnDesc.text = subtitle
                    txtOption!!.text = " GO "

                    val thumbnailUrl = mapsList[position].get("thumbnail").toString()
                    loadImage(thumbnailUrl, btnThumbnail)
                } else if ( rowType == "mbtiles" || rowType == "geojson") {

                    btnDesc.text = subtitle
                    val bytes = mapsList[position].get("bytes").toString()
                    val listedBytes = bytes.toLong()
                    val listedSizeText = StringBuilder()
                        .append(MapUtils.formatFileSize(listedBytes))
                        .append("  ")
                        .append(mapsList[position].get("created"))
                        .toString()
                    btnOption!!.text = listedSizeText

                    val urlString = mapsList[position].get("url").toString()
                    // The file name with underscores turned into spaces and ".mbtiles" removed is
                    // looked up among SubscrSimpleActivity.skuGroups keys; a match colours the row
                    // as a paid map.
                    val urlFileName = MapUtils.urlToFileName(urlString)
                    var mapBaseName = urlFileName.replace("_", " ")
                    mapBaseName = mapBaseName.replace(".mbtiles","")

                    if ( rowType == "mbtiles" && SubscrSimpleActivity.skuGroups.containsKey(mapBaseName) ) {
                        val color : Int = ContextCompat.getColor(applicationContext, R.color.colour_text_paid_map)
                        btnTitle.setTextColor(color)
                        btnDesc.setTextColor(color)
                        btnOption.setTextColor(color)
                    }

                    // An mbtiles file is located through MapUtils.findMapFile. A downloaded
                    // geojson is expected in the features folder with "_" before the extension,
                    // e.g. "faults.geojson" is stored as "faults_.geojson"; the same naming is
                    // used by the remove listener and buildItemList.
                    val mapFile: File?
                    if (rowType == "mbtiles") {
                        mapFile = MapUtils.findMapFile(applicationContext, urlFileName)
                    } else {
                        val mapFolder = MapUtils.getMapFolderPath(getString(R.string.features_folder), applicationContext)
                        val geoJsonFileName = urlFileName.replace(".geojson", "_.geojson")
                        mapFile = File(mapFolder + "/" + geoJsonFileName)
                    }

                    if (mapFile != null && mapFile.exists()) {

                        btnRemove!!.visibility = View.VISIBLE

                        // Only mbtiles rows get the external-SD label appended to the size text.
                        if (rowType == "mbtiles") {
                            val ctx = applicationContext
                            val dirLabel =
                                MapUtils.getMapDirLabel(ctx, mapFile.absolutePath)
                            if (dirLabel == ctx.getString(R.string.label_ext_sd_map))
                                btnOption.text = listedSizeText + " (" + ctx.getString(R.string.label_ext_sd_map) + ")"
                        }

                        // "Installed" requires the on-disk length to equal the listed bytes
                        // exactly; any difference, larger or smaller, shows UPDATE in the update
                        // colour.
                        if (mapFile.length() == listedBytes) {
                            txtOption!!.text = "Installed"
                        } else {
                            txtOption!!.text = "UPDATE"
                            val color : Int = ContextCompat.getColor(applicationContext, R.color.colour_text_map_update)
                            btnTitle.setTextColor(color)
                            btnDesc.setTextColor(color)
                            btnOption.setTextColor(color)
                        }
                    } else {
                        txtOption!!.text = "INSTALL"
                        btnRemove!!.visibility = View.INVISIBLE
                    }

                    // In title mode every row uses DEFAULT_THUMBNAIL_URL instead of a per-entry
                    // "thumbnail" key.
                    if (mode == MODE_LAYERS || (mode == MODE_DESCRIPTION) ) {
                        val thumbnailUrl = mapsList[position].get("thumbnail").toString()
                        loadImage(thumbnailUrl, btnThumbnail)
                    } else if (mode == MODE_TITLE ) {
                        loadImage(DEFAULT_THUMBNAIL_URL, btnThumbnail)

                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Only rows using the download layout have a remove button, so only they get this
            // listener.
            if ( btnRemove != null ) {
                btnRemove.setOnClickListener { v ->

                    val urlString = try {
                        mapsList[position].get("url").toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }

                    val file : File?
                    if ( urlString!!.contains("://") ) {

                        val lastSlashIndex = urlString.lastIndexOf('/')
                        val fileName = urlString.substring(lastSlashIndex + 1)

                        if ( fileName.endsWith(".geojson") ) {
                            val replaceFileName = fileName.replace(".geojson","_.geojson")

                            val mapDir : File = MapUtils.getMapFolder(getString(R.string.features_folder), getApplicationContext())!!
                            file = File(mapDir.toString() + "/" + replaceFileName )
                        } else {
                            file = MapUtils.findMapFile(applicationContext, fileName)
                        }
                    } else {
                        file = File(urlString)
                    }

                    // The row's own views are passed so the dialog can update this row in place
                    // after deleting.
                    showRemoveDialog(self, file, position, subtitle, rowType, rowView, btnRemove, txtOption!!)
                }
            }

            return rowView
        }
    }


    /**
     * Returns silently when no file was resolved. Otherwise it asks for confirmation and, on Yes,
     * deletes the file if it still exists, updates the row and clears any of
     * MainActivity.accessor's current map, overlay or feature names that refer to the deleted
     * file. The "No" button does nothing.
     */
    fun showRemoveDialog(arrayAdapt: ArrayAdapter<*>, file: File?, i: Int, descr : String, type : String, rowView : View, btnRemove: ImageButton?, txtOption : TextView ) {

        if (file == null) return

        val builder = AlertDialog.Builder(this)
        // Paths containing "/storage/emulated" are described as the phone; all others as the SD
        // card.
        val deviceType = if ( file.toString().contains("/storage/emulated") ) "phone" else "SD card"
        builder.setMessage("Remove '" + file.name + "' from your $deviceType?")

        builder.setPositiveButton("Yes") { _, _ ->
            if (file.exists()) {

                if ( file.name.endsWith(".geojson") ) {
                    // The template beside a geojson file shares its name, e.g. "faults_.geojson"
                    // pairs with "faults_.mustache"; the results of both deletes are not checked.
                    val mustachePath =  file.absolutePath.replace(".geojson", ".mustache")
                    File(mustachePath).delete()
                }

                file.delete()

                val accessor = MainActivity.accessor
                // Set on every deletion so MainActivity rebuilds its selectors.
                accessor.spinnersNeedReload = true

                // A local-file row is removed from items and the list refreshed, while a feed row
                // stays and only switches back to INSTALL.
                if (descr == getString(R.string.label_local_file)) {
                    rowView.visibility = View.INVISIBLE
                    rowView.invalidate()
                    items.removeAt(i)
                    arrayAdapt.notifyDataSetChanged()
                    Toast.makeText(this, "${file.name} removed", Toast.LENGTH_SHORT).show()
                } else if (type == "mbtiles" || type == "sqlitedb" || type == "geojson") {
                    txtOption.text = "INSTALL"

                    Toast.makeText(this, "${file.name} removed", Toast.LENGTH_SHORT).show()
                }

                val mapFileName = accessor.mapFileName
                // If the removed file is the current base map, the base map file name is restored
                // in both the main screen and the stored setting (overlay_settings_key names the
                // last-map setting).
                if ( mapFileName == file.name ) {
                    // Setting pendingReload here and below marks MainActivity's map state as
                    // changed.
                    accessor.pendingReload = true

                    accessor.mapFileName = getString(R.string.base_map_file_name)
                    prefsEditor.putString(getString(R.string.overlay_settings_key), getString(R.string.base_map_file_name))
                    prefsEditor.apply()
                }
                val overlayName = accessor.overlayFileName
                // Removing the current overlay clears it and stores the base map as it now stands.
                if ( overlayName == file.name ) {
                    accessor.pendingReload = true

                    accessor.overlayFileName = ""
                    prefsEditor.putString(getString(R.string.overlay_settings_key), accessor.mapFileName)
                    prefsEditor.apply()
                }
                // A removed feature file is only cleared in memory; no preference is written for
                // it.
                val featureName = accessor.featureFileName
                if ( featureName == file.name ) {
                    accessor.pendingReload = true

                    accessor.featureFileName = ""
                }
                // Hides the button on feed rows that stay in the list after deletion.
                btnRemove!!.visibility = View.INVISIBLE
                rowView.invalidate()
            }
        }
        builder.setNegativeButton("No") { _, _ -> }
        val alert = builder.create()
        alert.show()
    }



    /**
     * Prepares the preference editor before starting the fetch, so prefsEditor is set before any
     * row can open the remove dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        setContentView(R.layout.activity_downloads_list)

        Logger.debug("onCreate()")

        val filePassword    = "PREFERENCES_PASSWORD_PLACEHOLDER"

        // The store is opened with a password string, and auto-commit is switched off on its
        // editor.
        prefs = LicenseStore(getApplicationContext(), filePassword)
        prefsEditor = prefs.edit()
        prefsEditor.setAutoCommit(false)

        fetchListsAsync()
    }

    /**
     * Network work runs off the main thread. hasFreeAccess is called first on the same thread and
     * its return value is not read here.
     */
    private fun fetchListsAsync() {
        Thread {
            MainActivity.accessor.hasFreeAccess()
            requestJson( false )
        }.start()
    }


    /**
     * Volley scales the bitmap to at most 64×64 in RGB_565. No error listener is given, so a
     * failed load leaves the view unchanged. Requests go through the shared RequestQueueManager
     * queue, which onDestroy cancels.
     */
    private fun loadImage(urlString : String, imageView : ImageView? ) {
        val listener: Response.Listener<Bitmap> = Response.Listener<Bitmap>{ response -> imageView!!.setImageBitmap(response) }
        val request = ImageRequest(urlString, listener, 64, 64, null, Bitmap.Config.RGB_565, null)
        RequestQueueManager.getInstance(applicationContext).addToRequestQueue(request)
    }

    private val DEFAULT_THUMBNAIL_URL = "http://thumbnails.example/gsnsw.png"

    /**
     * A new queue is created on every call and stopped once a response or error arrives.
     * fetchAgain swaps in a test URL when no extra was given; the only call here passes false.
     */
    private fun requestJson( fetchAgain : Boolean ) {
        val requestQueue = Volley.newRequestQueue( applicationContext  )

        var urlString = intent.getStringExtra("url")

        if ( urlString == null ) {
            urlString = MapUtils.getAppString(applicationContext, "url_au_maps")

            mode = MODE_LAYERS

            // for testing
            if ( fetchAgain ) {
                urlString = MapUtils.getAppString(applicationContext, "url_ausmaps_test")
            }
        }

        Logger.debug("Getting JSON from .. $urlString")

        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, urlString, null,
            { response ->
                try {
                    // The response shape picks the mode: a "Statewide" array means MODE_TITLE,
                    // otherwise a "list" array keeps the current mode. If neither key exists, the
                    // stack trace is printed and no list is shown. Volley's default delivery runs
                    // this listener on the main thread, so buildItemList may touch views.
                    statewideJson = response.get("Statewide") as JSONArray
                    mode = MODE_TITLE
                    buildItemList()
                    requestQueue.stop()
                } catch (e: JSONException) {
                    try {
                        statewideJson = response.get("list") as JSONArray

                        buildItemList()
                        requestQueue.stop()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        ) {
            // Error listener: the user is told that no list arrived, and the queue is stopped.
            Toast.makeText(this, "No list - maybe you are not connected to the internet?", Toast.LENGTH_SHORT).show()
            requestQueue.stop()
        }
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Appends to items without clearing it. It then creates the adapter and the click handler over
     * that same list.
     */
    private fun buildItemList() {

        val urlFileNameList = ArrayList<String>()

        try {
            var firstIndex = 0
            if (mode == MODE_TITLE ) {
                // In title mode a fixed heading row replaces the feed's first entry, which the
                // loop starts past.
                val json = JSONObject(  "{\"name\":\"Geological Survey of NSW maps\"," +
                                                "\"title\":\"Geological/geophysical phone maps created by the GSNSW\"," +
                                                "\"type\":\"heading\"}")
                items.add(json)
                // the first list entry is skipped when the heading is shown
                firstIndex = 1
            }

            for (i in firstIndex until statewideJson!!.length()) {

                var showRow = false

                // Layers mode hides entries named with "data layers" unless LeakCanaryApp.isDebug
                // is set; title mode hides entries titled with "Renewable energy".
                if (mode == MODE_LAYERS) {
                    val name = statewideJson!!.getJSONObject(i).get("name").toString()
                    showRow = !name.contains("data layers") || LeakCanaryApp.isDebug
                } else if (mode == MODE_DESCRIPTION ) {
                    showRow = true
                } else if (mode == MODE_TITLE ) {
                    val title = statewideJson!!.getJSONObject(i).get("title").toString()
                    showRow = !title.contains("Renewable energy")
                }

                if ( showRow ) {
                    items.add(statewideJson!!.getJSONObject(i))
                }

                // Collects the file names of shown feed entries so that local mbtiles copies of
                // them are not listed twice; entries without a "url" are skipped silently.
                if ( showRow ) {
                    try {
                        val row = items.size - 1
                        val url = items[row].get("url").toString()

                        val urlFileName = MapUtils.urlToFileName(url)
                        urlFileNameList.add(urlFileName)
                        Logger.debug(urlFileName)

                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        val context = applicationContext

        // include downloaded maps and feature files that are not on the online list
        MapUtils.refreshMapDirs(context)
        // Joins map files and feature files into one array, after refreshing the map directories.
        val maps = MapUtils.listMapFiles(context).toTypedArray() +
                FeaturePlotter.listFeatureFiles(context).toTypedArray()

        // Local files are added only in layers mode, which is the top-level list.
        if ( mode == MODE_LAYERS ) {

            var isFirstRow = true

            maps.forEach { file ->

                val fileName = file.name
                val fullPath = file.absolutePath
                val title = MapUtils.formatMapLabel(file.name, 30)

                // skip maps that are on the online list already
                val isMbtiles = file.extension == "mbtiles"
                val isGeojson = file.extension == "geojson"
                // Names ending "_.geojson" are downloaded copies of feed features, so those are
                // skipped. Other geojson files are always shown, mbtiles only when not in the feed
                // list, and files with any other extension are never shown.
                val originalGeojson = ! fileName.contains("_.geojson")

                if ( ( isMbtiles && !urlFileNameList.contains(fileName) ) || ( isGeojson && originalGeojson )) {

                    try {
                        // The heading is added only before the first qualifying file, so it is
                        // absent when there are none.
                        if ( isFirstRow ) {
                            val json = JSONObject(  "{\"name\":\"Miscell. downloaded maps\"," +
                                    "\"description\":\"Imported maps & geojson files, and maps downloaded from lower-level lists\"," +
                                    "\"type\":\"heading\"}")
                            items.add(json)
                            isFirstRow = false
                        }

                        // mbtiles rows get type "tiledmap"; getView still handles them through the
                        // local-file description check.
                        val json = if (file.extension == "mbtiles") {
                            JSONObject()
                                .put("name", title)
                                .put("description", getString(R.string.label_local_file))
                                .put("url", fullPath)
                                .put("type", "tiledmap")
                        } else {
                            JSONObject()
                                .put("name", title)
                                .put("description", getString(R.string.label_local_file))
                                .put("url", fullPath)
                                .put("type", "geojson")
                        }

                        items.add(json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        var adapter = MapsAdapter(this, items )

        listView = findViewById<View>(R.id.list_view_main_maps) as ListView
        listView.adapter = adapter

        val activity = this
        // Runs only for enabled rows. Local rows and non-download types return early, and download
        // rows open DownloadMapActivity.
        listView.setOnItemClickListener { parent, view, position, id ->
            if ( view.isEnabled ) {
                var itemTitle = ""
                var itemType = ""
                var itemUrl: String? = ""
                var itemThumbnailUrl: String? = ""
                try {
                    when (mode) {
                        MODE_LAYERS,MODE_DESCRIPTION -> {
                            itemTitle = items[position].get("description").toString()

                        }
                        MODE_TITLE -> {
                            itemTitle = items[position].get("title").toString()
                        }
                    }

                    // Four different types of rows: heading (can't select), geojson or mbtiles (download),
                    // json (open another list), url webpage (show webpage)

                    when ( mode ) {
                        MODE_LAYERS,MODE_DESCRIPTION -> {
                            itemType  = items[position].get("type").toString()
                        }
                        MODE_TITLE -> {
                            // Title-mode entries without a "type" are treated as mbtiles, matching
                            // getView.
                            itemType  = "mbtiles"
                            try {
                                itemType = items[position].get("type").toString()
                            } catch ( e : Exception ) {}
                        }
                    }

                    // Local-file rows, and any type other than json or webpage, do nothing here
                    // and return.
                    if ( itemTitle == getString(R.string.label_local_file) ||
                        ( itemType != "mbtiles" && itemType != "geojson") ) {

                        if ( itemType == "json" ) {

                            itemUrl = items[position].get("url").toString()
                            // Opens another instance of this activity with the entry's URL as the
                            // "url" extra, so it starts in description mode unless its response
                            // holds "Statewide".
                            val detailsIntent = Intent(activity, DownloadsListActivity::class.java)
                            detailsIntent.putExtra("url", itemUrl)
                            startActivity(detailsIntent)
                        } else if ( itemType == "webpage" ) {

                            itemUrl = items[position].get("url").toString()
                            // A webpage opens in an external viewer, and this list closes.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(itemUrl)))
                            finish()
                        }

                        return@setOnItemClickListener
                    }

                    itemUrl = items[position].get("url").toString()

                    when ( mode ) {
                        MODE_LAYERS,MODE_DESCRIPTION -> {
                            itemThumbnailUrl = items[position].get("thumbnail").toString()
                        }
                        MODE_TITLE -> {
                            itemThumbnailUrl = DEFAULT_THUMBNAIL_URL
                        }
                    }

                    Logger.debug(itemUrl)

                    // The map URL goes in as the intent data, along with a thumbnail URL and a
                    // flag marking the download screen as opened from this list.
                    val detailsIntent = Intent(activity, DownloadMapActivity::class.java)
                    detailsIntent.data = Uri.parse(itemUrl)
                    detailsIntent.putExtra("thumbnail",itemThumbnailUrl)
                    detailsIntent.putExtra(DownloadMapActivity.EXTRA_FROM_DOWNLOADS,true)
                    startActivity(detailsIntent)

                    // This list stays open behind a geojson download but closes for map downloads.
                    if (itemType == "geojson") return@setOnItemClickListener
                    finish()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Cancels and shuts down the shared queue used for thumbnails; the queue made in requestJson
     * stops itself on its response or error.
     */
    override fun onDestroy() {
        Logger.debug("onDestroy()")

        RequestQueueManager.getInstance(applicationContext).cancelAll()
        RequestQueueManager.getInstance(applicationContext).shutdown()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        Logger.debug("onPause()")
    }

    override fun onResume() {
        super.onResume()
        Logger.debug("onResume()")
    }


    companion object {

        private const val TAG                       = "DownloadsListActivity"
    }

}
