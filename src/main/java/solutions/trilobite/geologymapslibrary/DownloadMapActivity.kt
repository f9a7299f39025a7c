/*
 * Runs one map download screen from start to finish. An incoming http or https link becomes a
 * DownloadManager job that saves to a fixed temporary file in the app's external Downloads folder.
 * For GeoJSON layers, a matching template file is also fetched. A background thread polls the job
 * every half second, checks free space, and updates the progress bar. When the job succeeds, the
 * thread renames the file into the chosen map folder, or hands it to a copy thread plus a copy
 * monitor when the folder is on another volume. The download id, map name and URLs live in
 * companion fields, so a recreated screen resumes the job instead of starting a new one; onStop
 * also saves them to preferences.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.IOException
import java.net.URL

import app.trail.MapUtils
import app.trail.R
import app.trail.RequestQueueManager

import logging.Logger
import prefs.LicenseStore
import ui.BaseActivity

/**
 * Downloads a map file with the DownloadManager, shows the progress
 * and moves the finished file to the chosen storage location.
 */
class DownloadMapActivity : BaseActivity(), AdapterView.OnItemSelectedListener,
    View.OnTouchListener,
    PurchasesUpdatedListener {
    /**
     * Preference editor with auto-commit turned off in onCreate, so every group of puts below
     * needs an explicit apply.
     */
    private var prefsEditor: LicenseStore.PreferenceEditor? = null
    /**
     * Progress polling thread; it is interrupted by finishDownload and onDestroy so that it stops
     * sleeping and exits.
     */
    private var downloadThread: Thread? = null
    private var folderSpinner: NiceSpinner? = null
    /**
     * Set by onTouch so onItemSelected can tell a user's pick from the setSelection call made in
     * onCreate.
     */
    private var spinnerTouched = false
    /**
     * True while the free-space check is still pending; the poller runs that check on its next
     * pass and clears the flag, and a new folder choice sets it again.
     */
    private var downloading = false
    /**
     * Message shown when polling ends; startDownload presets it to the completion text, and
     * failures overwrite it.
     */
    private var statusMessage: String? = null
    private var thumbnailView: ImageView? = null
    private var thumbnailRequest: ImageRequest? = null
    private var player: MediaPlayer? = null
    private var crashlytics: FirebaseCrashlytics? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var actionButton: ImageButton? = null
    private var closeButton: Button? = null
    private var statusText: TextView? = null
    /**
     * Source size captured by startFileCopy; zero means the copy thread does nothing and the
     * monitor is never started.
     */
    private var fileLength: Long = 0
    /**
     * True when the link names a .geojson file, which is then stored in the features folder under
     * a changed name instead of the map folder.
     */
    private var geoJsonDownload = false
    private var billingClient: BillingClient? = null
    private var downloadManager: DownloadManager? = null
    private var downloadDir: String? = null
    private var licenseStore: LicenseStore? = null
    /**
     * Every download lands under this one name, so only one job's file can exist at a time; the
     * final name comes from mapName.
     */
    private val fileName = "download.mbtiles"
    /**
     * Written by the copy thread on failure and read by the copy monitor; an empty string means no
     * error so far.
     */
    private var errorMessage = ""

    /**
     * Cancels the DownloadManager job, records the last map on success, clears the shared
     * companion state and the saved id, then closes the screen. The companion reset has to happen
     * before finish, or a new screen would see a live id and skip link handling.
     */
    fun finishDownload() {
        if (downloadId != -1L) {
            downloadManager?.remove(downloadId)
        } // -

        // On success, MainActivity is told to reload its spinners. MainActivity is started only
        // when it is not already running, so the user lands back on the map screen.
        if (downloadSucceeded) {
            val mainStateObject = MainActivity.Companion
            mainStateObject.spinnersNeedReload = true

            // GeoJSON layers are not maps, so they never become the last opened map.
            if (!geoJsonDownload) {
                prefsEditor!!.putString(
                    getString(R.string.pref_last_map),
                    mapName
                )
                prefsEditor!!.apply()
            }

            if (crashlytics == null) {
                crashlytics = FirebaseCrashlytics.getInstance()
            } // if
            if (!mainStateObject.isStarted()) {
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                ) // !
            } // if
        } // if

        // Resetting these companion fields lets the next link start a fresh download in onCreate.
        downloadId = -1L
        downloadSucceeded = false
        mapName = null
        needsMove = false

        // Clears the saved id so that a later restore does not try to resume this finished job.
        prefsEditor!!.putLong(
            getString(R.string.pref_download_id),
            -1L
        )
        prefsEditor!!.apply()

        if (downloadThread != null) {
            downloadThread!!.interrupt()
        } // if

        // Nulling the manager makes the poller's query return null, and the poller then breaks out
        // of its loop.
        downloadManager = null

        object : Thread() {
            override fun run() {
                finish()
            }
        }.start()
    } // finishDownload

    /**
     * Connects to Play Billing and looks for an active subscription whose sku equals str_sku. If
     * one is found, the download continues untouched. Otherwise the download is cancelled through
     * finishDownload and the subscription screen opens for that sku.
     */
    protected fun checkForDownloadSubscription(str_sku: String) {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.log("onBillingServiceDisconnected()")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.log("onBillingSetupFinished()")

                // Code 0 is the billing OK response; on any other code the download is left
                // running and only a log line is written.
                if (billingResult.responseCode == 0) {
                    val queryRequest = billingClient?.queryPurchases("subs")
                    if (queryRequest != null) {
                        val subscriptions = queryRequest.purchasesList
                        // Returning from inside the loop skips the cancel below; an empty or
                        // missing list falls through to it.
                        if (subscriptions != null && subscriptions.size > 0) {
                            for (purchase in subscriptions) {
                                Logger.log(purchase.sku)
                                if (purchase.sku == str_sku) {
                                    return
                                } // if
                            } // for
                        } else {
                            Logger.log("No subscriptions purchased")
                        } // if-else
                    } // if
                    finishDownload()
                    val intent = Intent(
                        applicationContext,
                        SubscrSimpleActivity::class.java
                    )
                    // The new-task flag is needed because the screen is started from the
                    // application context, not from this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("sku", str_sku)
                    applicationContext.startActivity(intent)
                } else {
                    Logger.log("Problem connecting to billing LOCAL CACHE: " + billingResult.debugMessage)
                }
            }
        })
    } // checkForDownloadSubscription

    /**
     * Queues the URL with DownloadManager so it saves as fileName in the app's external Downloads
     * folder, which is the same folder as downloadDir. Any file left from an earlier job is
     * deleted first, so the poller later reads the bytes of this job only.
     */
    fun startDownload(str_url: String) {
        Logger.log("url = $str_url")
        // Create a request for the download manager
        val request =
            DownloadManager.Request(Uri.parse(str_url))

        request.setDestinationInExternalFilesDir(
            this,
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        )

        val filedes =
            downloadDir + "/" + fileName
        Logger.log("Downloading to $filedes")

        val file = File(filedes)
        if (file.exists()) {
            Logger.log("Deleting $filedes")
            if (!file.delete()) {
                Logger.error("Delete of $filedes failed")
            }
        }

        statusMessage = getString(R.string.msg_download_complete)

        // The returned id is kept in the companion, so the poller and any recreated screen track
        // this job.
        downloadId = downloadManager!!.enqueue(request)
    } // startDownload

    /**
     * Purchase updates are not acted on here; the subscription decision is made only from the
     * query in checkForDownloadSubscription.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult, list: List<Purchase>?
    ) { // override
    } // onPurchasesUpdated

    /// INHERITED FUNCTIONS
    override fun onBackPressed() { // override
    } //onBackPressed


    /**
     * Sets up preferences, the sound, the views and the storage-folder spinner. If no job is in
     * progress (downloadId is -1), the launching link is read, a download is started and access is
     * checked. Finally, either the copying status is shown or progress polling starts, and the
     * thumbnail and title are filled in.
     */
    override fun onCreate(savedInstanceState: Bundle?) { // override
        // Setup of prefs, spinner, layout
        super.onCreate(savedInstanceState)
        Logger.log("onCreate() $downloadId")

        setContentView(R.layout.activity_download_map)

        Logger.log(
            "MainActivity started=" + MainActivity.Companion.isStarted()
        )

        licenseStore =
            LicenseStore(applicationContext, "PREFS_PASSWORD_PLACEHOLDER")
        prefsEditor = licenseStore!!.edit()
        prefsEditor!!.setAutoCommit(false)

        // Forces the free-space check on the first poll.
        downloading = true

        player = MediaPlayer.create(
            applicationContext,
            R.raw.notification
        )

        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Temporary download folder; it must match the folder used by
        // setDestinationInExternalFilesDir in startDownload.
        downloadDir =
            applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.toString()

        // Layout
        progressBar = findViewById(R.id.progress_bar)
        progressText = findViewById(R.id.progress_text)
        actionButton = findViewById(R.id.action_button)
        closeButton = findViewById(R.id.close_button)
        statusText =
            findViewById(R.id.status_text)
        thumbnailView = findViewById(R.id.thumbnail)
        val title_label = findViewById<TextView>(R.id.title_label)
        folderSpinner = findViewById(R.id.folder_spinner)
        folderSpinner!!.onItemSelectedListener = this
        folderSpinner!!.setOnTouchListener(this)

        val appContext = applicationContext
        MapUtils.refreshMapDirs(appContext)

        // The first map directory is the phone's own storage; startFileCopy deletes the file of
        // that name there once a copy to another volume has finished.
        if (Companion.defaultMapDir == null) {
            Companion.defaultMapDir = MapUtils.getMapDirs(appContext)!![0].toString()
        } // fi

        // The saved folder is used when there is one, otherwise the first map directory. Being a
        // companion value, it survives recreation without another preference read.
        if (Companion.mapDir == null) {
            Companion.mapDir = licenseStore!!.getString(
                getString(
                    R.string.pref_map_dir
                ), MapUtils.getMapDirs(appContext)!![0].toString()
            )
        } // fi

        var storageLocationIndex =
            MapUtils.indexOfMapDir(
                appContext,
                Companion.mapDir!!
            )
        // A saved folder that is no longer listed (for example a removed card) falls back to index
        // 0.
        if (storageLocationIndex < 0) {
            Companion.mapDir = MapUtils.getMapDirs(appContext)!![0].toString()
            storageLocationIndex = 0
        } // if
        val folders = arrayOfNulls<String>(
            MapUtils.getMapDirs(
                appContext
            )!!.size
        )
        var i = 0
        for (folderF in MapUtils.getMapDirs(appContext)!!) {
            // Index 0 is labelled as phone storage and every other index as SD card, matching the
            // toast text in onItemSelected.
            folders[i] = if (i == 0) {
                getString(R.string.save_to_phone)
            } else {
                getString(R.string.save_to_sdcard)
            }
            i++
        } // for

        // With one location, the first run only gets a label that shows there is nothing to
        // choose.
        if (MapUtils.getMapDirs(appContext)!!.size == 1 &&
            Companion.firstRun
        ) {
            Companion.firstRun = false
            folders[0] = getString(R.string.save_location_single)
        } // fi

        // Bind data values to the Spinner via the interface ListAdapter.  (using the ArrayAdapter implementation of ListAdapter).
        val spinnerArrayAdapter = ArrayAdapter(
            appContext, android.R.layout.simple_spinner_dropdown_item,
            folders
        )
        folderSpinner!!.adapter = spinnerArrayAdapter
        folderSpinner!!.setSelection(storageLocationIndex)

        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // LINK HANDLING :
        if (downloadId == -1L) {
            val receivedIntent = intent
            val action = receivedIntent.action
            val scheme = receivedIntent.scheme

            if (scheme != null) {
                if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                    mapName = MapUtils.urlToFileName(
                        receivedIntent.data!!.toString()
                    )
                    downloadUrl = receivedIntent.dataString
                    thumbnailUrl = getIntent().getStringExtra("thumbnail")
                    // Without a thumbnail extra, an .sqlitedb link gets a sibling image name; for
                    // example topo.sqlitedb becomes topo-t.png.
                    if (thumbnailUrl == null) {
                        if (downloadUrl!!.contains(".sqlitedb")) {
                            thumbnailUrl = downloadUrl!!.replace(
                                ".sqlitedb",
                                "-t.png"
                            )
                        } // if
                    } // fi

                    Logger.log("Intent: $action : $downloadUrl : ${receivedIntent.type} : 16842755")

                    // A GeoJSON layer also gets a template: a background thread downloads the same
                    // URL with .mustache in place of .geojson. It writes the result to the
                    // features folder, renaming, for example, roads.geojson to roads_.mustache. If
                    // the template fetch fails, the thread simply returns.
                    if (mapName!!.endsWith(".geojson")) {
                        geoJsonDownload = true

                        object : Thread() {
                            override fun run() {
                                val templateUrl = URL(
                                    downloadUrl!!.replace(".geojson", ".mustache")
                                )
                                val bytes = try {
                                    templateUrl.readBytes()
                                } catch (e: IOException) {
                                    // no template: the layer is saved without one
                                    e.printStackTrace()
                                    return
                                }
                                val template = String(bytes)
                                val dest_dir = MapUtils.getMapFolder(
                                    getString(R.string.features_folder),
                                    applicationContext
                                )
                                if (mapName != null) {
                                    val mustacheFile = mapName!!.replace(
                                        ".geojson",
                                        "_.mustache"
                                    )
                                    val mpath = "$dest_dir/$mustacheFile"
                                    // Writes only when the resolved path stays inside the features
                                    // folder, so a name containing path segments cannot place the
                                    // file elsewhere.
                                    if (isWithin(File("$dest_dir"), File(mpath))) {
                                        File(mpath).writeText(template)
                                    } else {
                                        Logger.error("Invalid file name $mustacheFile")
                                    }
                                }
                            }
                        }.start()
                    } else {
                        geoJsonDownload = false
                    } // fi

                    // The download starts immediately when the caller marked it as coming from the
                    // downloads list, or when the URL does not contain that host string. For other
                    // links it is not started here.
                    if (receivedIntent.getBooleanExtra(
                            EXTRA_FROM_DOWNLOADS,
                            false
                        ) || !downloadUrl!!.contains("geomaps.example")
                    ) {
                        startDownload(downloadUrl!!)
                    } // fi

                    // Without free access, the map name is matched against each sku group. The
                    // group key has its spaces turned into underscores and .mbtiles appended; for
                    // example, key "Group A" matches names starting with Group_A.mbtiles. The
                    // first match triggers a subscription check with that group's first sku.
                    if (!MainActivity.Companion.hasFreeAccess()) {
                        for ((key, value) in SubscrSimpleActivity.skuGroups.entries) {
                            val sku_prefix = key.replace(" ", "_")
                            val strBeginFilename = "$sku_prefix.mbtiles"
                            if (mapName!!.startsWith(strBeginFilename)) {
                                checkForDownloadSubscription(value[0])
                                break
                            }
                        }
                    }
                } // if
            } // if
        } // !download_id

        // needsMove is still true when the screen is recreated during a cross-volume copy. The
        // download is already finished then, so only the copying status is shown and no poller is
        // started.
        if (needsMove) {
            postStatus(actionButton, closeButton, statusText, getString(R.string.msg_copying), false)
        } else {
            startProgressPolling()
        }

        if (thumbnailUrl != null) {
            loadThumbnail(thumbnailUrl)
        } // fi

        // The label is built from the map name, limited by the value 30 passed to formatMapLabel.
        title_label.text = MapUtils.formatMapLabel(mapName, 30)

        Logger.log("oncreate()")
    } // onCreate

    /**
     * Ends billing, saves the chosen folder, stops the poller, frees the sound and stops all
     * queued Volley requests, then calls the superclass.
     */
    override fun onDestroy() { // override
        if (isFinishing) {
            Logger.log("onDestroy() - finishing")
        } else {
            Logger.log("onDestroy()")
        } // fi

        // Errors while ending the billing connection are ignored; the client reference is cleared
        // either way.
        try {
            if (billingClient != null) {
                billingClient!!.endConnection()
            } // if
        } catch (e: Exception) {
        } finally {
            billingClient = null
        }

        prefsEditor!!.putString(
            getString(R.string.pref_map_dir),
            Companion.mapDir
        )
        prefsEditor!!.apply()

        if (downloadThread != null) {
            downloadThread!!.interrupt()
            downloadThread = null
        } // if
        player!!.release()
        val reqQueue = RequestQueueManager.getInstance(applicationContext)
        reqQueue.cancelAll()
        reqQueue.shutdown()

        super.onDestroy()
    } //onDestroy


    /**
     * Changes the target folder only for a real user touch. With more than one location, write
     * permission is requested first if it is missing, and the pick is dropped until it is granted.
     * Without a touch, the view just shows the current folder's label.
     */
    override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
        // The view can be null, for example when the spinner has not yet been drawn; then nothing
        // is updated.
        if (v == null) return

        val tv = v as TextView
        tv.setTextColor(Color.DKGRAY)
        if (spinnerTouched) {
            spinnerTouched = false
            if (parent.count > 1) {
                // if there is more than one choice in the spinner, then
                // ask for permission to write to the phone's external
                // storage
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_STORAGE_PERMISSION
                    )
                    tv.text = getString(
                        R.string.save_to_phone
                    )
                    return
                }
            } // fi

            // The selected position indexes the same getMapDirs list that built the spinner items.
            Companion.mapDir =
                MapUtils.getMapDirs(
                    applicationContext
                )!![position].toString()
            // Setting downloading again makes the poller redo the space check against the newly
            // chosen folder on its next pass.
            downloading = true
            if (parent.count > 1) {
                tv.text = parent.getItemAtPosition(position).toString()

                Toast.makeText(
                    applicationContext, if (position == 0)
                        "Map will be saved to your phone/tablet, when the download is finished."
                    else
                        "Map will be saved to your SD card, when the download is finished.", Toast.LENGTH_SHORT
                ).show()
            } else
                tv.text = getString(
                    R.string.save_to_phone
                )
        } else  // !spinnerTouched
        {
            // Programmatic selection shows the label of the current mapDir instead of the item
            // text.
            tv.text =
                "Save to " + MapUtils.getMapDirLabel(
                    applicationContext,
                    Companion.mapDir!!
                )!!
        } // if-else
    } //onItemSelected

    override fun onNothingSelected(parent: AdapterView<*>) { // override
    } //onNothingSelected

    override fun onPause() { // override
        super.onPause()

        Logger.log("onPause()")
    } //onPause


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) { // override

        if (requestCode == REQUEST_STORAGE_PERMISSION
            && grantResults.size == 1
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            val permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } // if
    } //onRequestPermissionResult


    override fun onResume() { // override
        super.onResume()

        Logger.log("onResume()")
    } //onResume


    override fun onStart() { // override
        Logger.log("onStart()")

        super.onStart()
    } //onStart


    /**
     * Saves the job id, map name and URLs so that code outside this screen can call restoreState
     * and resume the job later; apply is needed because auto-commit is off.
     */
    override fun onStop() { // override
        Logger.log("onStop()")

        prefsEditor!!.putLong(
            getString(R.string.pref_download_id),
            downloadId
        )
        prefsEditor!!.putString(
            getString(R.string.pref_map_name),
            mapName
        )
        prefsEditor!!.putString(
            getString(R.string.pref_download_url),
            downloadUrl
        )
        prefsEditor!!.putString(
            getString(R.string.pref_thumbnail_url),
            thumbnailUrl
        )
        prefsEditor!!.apply()

        super.onStop()
    } //onStop

    /**
     * Click handler for the close button; a successful download is recorded before the screen
     * finishes.
     */
    fun onDownloadFinished(view: View) {
        finishDownload()
    } // onDownloadFinished

    /**
     * Only marks the touch; returning false lets the spinner still handle the event and open its
     * list.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean { // override
        spinnerTouched = true

        return false
    } //onTouch


    /**
     * Requests a 64 by 64 RGB_565 bitmap through the shared Volley queue; on error the image view
     * is left empty and only a log line is written.
     */
    private fun loadThumbnail(thumbnailUrl: String?) {
        if (thumbnailUrl == null) {
            return
        }
        thumbnailRequest = ImageRequest(
            thumbnailUrl,
            ThumbnailListener(),
            64, 64, null,
            Bitmap.Config.RGB_565
        ) {
            // we'll leave the Bitmap in the ImageView as null
            Logger.log("$thumbnailUrl not retrieved.")
        }
        RequestQueueManager.getInstance(applicationContext).addToRequestQueue(thumbnailRequest!!)
    }

    /**
     * Starts the loop that, every 500 ms, reads this job's DownloadManager row. The first pass,
     * and any pass after a new folder choice, checks free space. On success the loop verifies the
     * file and moves or copies it. The loop ends on an error, on completion, when the row is gone,
     * or when the manager has been cleared.
     */
    private fun startProgressPolling() {
        downloadThread = object : Thread() {
            private var d_progress = 0
            private var str_progress = ""
            override fun run() {
                var running = true
                while (running) {
                    try {
                        // An interrupt from finishDownload or onDestroy while sleeping ends the
                        // loop.
                        sleep(500)
                    } catch (ie: InterruptedException) {
                        Logger.log("updateProgress() thread interrupted.")
                        break
                    }
                    val q = DownloadManager.Query()
                    q.setFilterById(downloadId)
                    // the manager is dropped when the screen closes
                    val cursor = downloadManager?.query(q) ?: break
                    // No row means the job was removed, so the final status is shown and polling
                    // stops.
                    if (cursor.moveToFirst()) {
                        val bytes_downloaded: Long =
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val bytes_total: Long =
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        if (downloading) {
                            downloading = false
                            val space_available =
                                MapUtils.getAvailableSpaceMb(downloadDir!!)
                            // MB still needed in the temporary folder, with 2% extra; for example
                            // 500 MiB total with 100 MiB done gives 400 × 1.02 = 408 MB.
                            val space_required =
                                (((bytes_total - bytes_downloaded) * 1.02).toLong()) / 1024 / 1024
                            val storage_name = MapUtils.getMapDirLabel(
                                applicationContext,
                                mapDir!!
                            )
                            val ctx = applicationContext
                            if (space_available < space_required) {
                                // The message names internal storage or temporary space, depending
                                // on which location is the target.
                                if (storage_name == ctx.getString(R.string.storage_internal)) {
                                    statusMessage = String.format(
                                        getString(
                                            R.string.insufficient_space
                                        ), space_available, space_required
                                    )
                                } else {
                                    statusMessage = String.format(
                                        getString(
                                            R.string.insufficient_temp
                                        ), space_available, space_required
                                    )
                                } // fi
                                Logger.log(statusMessage)
                                postCompletionUi(actionButton, closeButton, statusText, statusMessage)
                                cursor.close()
                                // Returning here leaves the job running in DownloadManager but
                                // stops tracking it.
                                return
                            } // fi
                            // For an SD-card target, the whole file plus 2% has to fit on the card
                            // too, since the file is copied there at the end. If it does not fit,
                            // the target falls back to the first map directory and the folder
                            // spinner is disabled.
                            if (storage_name == ctx.getString(R.string.storage_sdcard)) {
                                val space_available_card = MapUtils.getAvailableSpaceMb(mapDir!!)
                                val space_required_int: Long =
                                    (bytes_total.toDouble() * 1.02).toLong() / 1024 / 1024 // add 2%
                                if (space_available_card >= space_required_int) {
                                    postStatus(actionButton, closeButton, statusText, getString(R.string.msg_downloading), true)
                                } else {
                                    statusMessage = String.format(
                                        getString(
                                            R.string.insufficient_sdcard
                                        ), space_available_card, space_required_int
                                    )
                                    Logger.log(statusMessage)
                                    Companion.mapDir = MapUtils.getMapDirs(
                                        ctx
                                    )!![0].toString()
                                    postStatus(actionButton, closeButton, statusText, statusMessage, false)
                                } // fi
                            } else {
                                postStatus(actionButton, closeButton, statusText, getString(R.string.msg_downloading), true)
                            } // fi
                        } // if

                        if (cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            ) == DownloadManager.STATUS_SUCCESSFUL
                        ) {
                            val filedes =
                                downloadDir + "/" + fileName

                            val fDown = File(filedes)

                            // verify file has been completely downloaded
                            if (bytes_downloaded != bytes_total) {
                                statusMessage = "Error: Size of downloaded file ($bytes_downloaded bytes) is wrong"
                                Logger.log(statusMessage)
                                postCompletionUi(actionButton, closeButton, statusText, statusMessage)
                                running = false
                            } else if (!isWithin(File(downloadDir!!), File("$downloadDir/$mapName"))) {
                                statusMessage = "Error: Invalid map file name"
                                Logger.log(statusMessage)
                                postCompletionUi(actionButton, closeButton, statusText, statusMessage)
                                running = false
                            } else {
                                // A GeoJSON layer is redirected to the features folder, and an
                                // underscore is added before the extension.
                                if (geoJsonDownload) {
                                    Companion.mapDir =
                                        MapUtils.getMapFolderPath(
                                            getString(R.string.features_folder),
                                            applicationContext
                                        )

                                    Companion.mapName = mapName!!.replace(
                                        ".geojson",
                                        "_.geojson"
                                    )
                                } // if

                                val fToMove =
                                    File("$mapDir/$mapName")

                                downloadSucceeded = true
                                val str_pkg = application.packageName

                                // Same storage volume if the paths match up to the package name
                                if (fDown.absolutePath.substring(
                                        0,
                                        fDown.absolutePath.indexOf(str_pkg)
                                    )
                                    == fToMove.absolutePath.substring(
                                        0,
                                        fToMove.absolutePath.indexOf(str_pkg)
                                    )
                                ) {
                                    if (fDown.exists()) {
                                        // The old file is removed first so that the rename can
                                        // take its name.
                                        fToMove.delete()

                                        if (!fDown.renameTo(fToMove)) {
                                            statusMessage = "Could not rename the temporary file at the end of the download."
                                            downloadSucceeded = false
                                        } else {
                                            val mapdirs = MapUtils.getMapDirs(
                                                applicationContext
                                            )!!
                                            // When more than one location exists, a file with the
                                            // same name on the second location is removed after
                                            // the rename.
                                            if (mapdirs.size > 1) {
                                                File(mapdirs[1]
                                                    .toString() + "/" + mapName).delete()
                                                // Delete the file that was previously in the alternative location,
                                                // as it is no longer needed: so we do not have ghost dead files
                                                // sitting around unused.
                                            } // if
                                        } // if-else
                                    } // if
                                } else {
                                    // Copying happens on its own threads; the copy monitor reports
                                    // the end and plays the tone, so this loop stops after showing
                                    // the copying status.
                                    needsMove = true
                                    startFileCopy(
                                        fDown.absolutePath,
                                        fToMove.absolutePath,
                                        defaultMapDir + "/" + mapName
                                    )
                                    // fileLength was set synchronously by startFileCopy, so it can
                                    // be checked right away; zero means the source file is empty
                                    // and nothing is copied.
                                    if (fileLength != 0L) {
                                        startCopyMonitorFor(fToMove.absolutePath)
                                    } else {
                                        statusMessage = "Faulty phone/tablet - downloaded file has been truncated - please contact us at http://geomaps.example for assistance."
                                        downloadSucceeded = false
                                    } // fi
                                } // if-else

                                if (!needsMove) {
                                    try {
                                        player!!.start()
                                    } catch (ex: Exception) {
                                        // It wasn't possible to start the notification tone.
                                        // Need to carry on anyway.
                                    } // try-catch
                                } // fi
                                running = false
                            } // if-else
                        } // if

                        // A count of zero after progress had reached 70% is treated as the job
                        // restarting, and polling stops with an error.
                        if (bytes_downloaded == 0L) {
                            if (!downloadSucceeded) {
                                if (d_progress >= 70) {
                                    statusMessage = "Faulty phone/tablet - download reset to zero - please contact us at http://geomaps.example for assistance."
                                    running = false
                                } // fi
                            } // if
                        } // if

                        // Whole percent from the byte counts; for example 250 of 1000 bytes gives
                        // 25. An unknown total of 0 gives 0.
                        d_progress = if (bytes_total != 0L) {
                            (bytes_downloaded * 100 / bytes_total).toInt()
                        } else {
                            0
                        } // if-else
                        str_progress = MapUtils.formatFileSize(
                            bytes_downloaded
                        ) + " saved (out of " + MapUtils.formatFileSize(
                            bytes_total
                        ) + ")"
                        // On the last pass, a copy in progress shows the copying status; any other
                        // ending shows the final message and the Close button.
                        if (!running) {
                            if (needsMove && downloadSucceeded) {
                                postStatus(actionButton, closeButton, statusText, getString(R.string.msg_copying), false)
                            } else {
                                postCompletionUi(actionButton, closeButton, statusText, statusMessage)
                            } // fi
                        } // fi
                        postProgress(progressBar, progressText, d_progress, str_progress)
                    } else {
                        postCompletionUi(actionButton, closeButton, statusText, statusMessage)
                        running = false
                    } // if-else

                    cursor.close()
                } // while
            }
        }
        downloadThread!!.start()
    }

    /**
     * Every 500 ms, compares the size of the destination file with fileLength to drive the
     * progress bar. It stops when the sizes match or when the copy thread has set errorMessage,
     * then shows the result and plays the tone.
     */
    private fun startCopyMonitorFor(filenew: String) {
        object : Thread() {
            override fun run() {
                var str_progress: String
                do {
                    try {
                        sleep(500)
                    } catch (ie: InterruptedException) {
                        Logger.log("cpyThread interrupted.")
                        break
                    }
                    val length = File(filenew).length()
                    // fileLength is non-zero here because the caller starts this monitor only in
                    // that case; for example 30 MB of 120 MB gives 25.
                    val d_progress =
                        (length * 100 / fileLength).toInt()

                    str_progress = MapUtils.formatFileSize(
                        length
                    ) + " saved (out of " + MapUtils.formatFileSize(
                        fileLength
                    ) + ")"

                    postProgress(progressBar, progressText, d_progress, str_progress)
                } while (length != fileLength && errorMessage == "")

                if (errorMessage != "") {
                    postCompletionUi(actionButton, closeButton, statusText, errorMessage)
                } else {
                    postCompletionUi(actionButton, closeButton, statusText, getString(R.string.msg_download_complete))
                } // fi

                if (player != null) {
                    try {
                        player!!.start()
                    } catch (ex: Exception) {
                        // It wasn't possible to start the notification tone.
                        // Need to carry on anyway.
                    } // try-catch
                } // fi
            }
        }.start()
    }

    /**
     * Records the source size, then copies on a background thread. The old destination is deleted
     * first; after the copy, both the same-named file in the default phone folder and the
     * temporary source are deleted. A failure stores a formatted error for the copy monitor to
     * show.
     */
    private fun startFileCopy(filefrom: String, fileto: String, phonefile: String) {
        errorMessage = ""
        val sourceFile = File(filefrom)
        // Read before the thread starts so the caller and the monitor see the size at once.
        fileLength = sourceFile.length()

        val destFile = File(fileto)
        val phoneFile = File(phonefile)

        object : Thread() {
            override fun run() {
                if (fileLength != 0L) {
                    try {
                        destFile.delete()

                        MapUtils.copyFile(sourceFile, destFile)

                        // Delete the unneeded files, to save space:
                        phoneFile.delete()
                        sourceFile.delete()
                    } catch (ex: Exception) {
                        errorMessage = String.format(
                            getString(
                                R.string.err_sdcard
                            ), mapName
                        )
                    } // try-catch
                } // fi
            }
        }.start()
    }

    /**
     * Canonical paths resolve ".." and links before the prefix check; for example /a/b/../c is not
     * within /a/b. Path.startsWith compares whole name elements, so /a/bc is not within /a/b
     * either.
     */
    private fun isWithin(base: File, target: File): Boolean {
        return target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
    }

    /**
     * Can be called from worker threads; the view changes are posted to the main thread.
     */
    private fun postCompletionUi(button: ImageButton?, closeButton: Button?, text: TextView?, message: String?) {
        runOnUiThread { applyCompletionUi(button, closeButton, text, message) }
    }

    /**
     * Final state: folder choice locked, action button hidden, Close shown. The message turns red
     * only when the download did not succeed.
     */
    private fun applyCompletionUi(button: ImageButton?, closeButton: Button?, text: TextView?, message: String?) {
        folderSpinner!!.setEnabled(false)
        button!!.setVisibility(View.INVISIBLE)
        closeButton!!.setVisibility(View.VISIBLE)
        closeButton.setText("Close")

        text!!.text = message
        if (!downloadSucceeded)
            text.setTextColor(ContextCompat.getColor(applicationContext, R.color.error_text))
    }

    /**
     * Posts an in-progress status to the main thread.
     */
    private fun postStatus(button: ImageButton?, closeButton: Button?, text: TextView?, message: String?, m_showSpinner: Boolean) {
        runOnUiThread { applyStatus(button, closeButton, text, message, m_showSpinner) }
    }

    /**
     * In-progress state: action button shown, Close hidden. The folder spinner stays usable only
     * when m_showSpinner is true; once disabled here it is not re-enabled by this method.
     */
    private fun applyStatus(button: ImageButton?, closeButton: Button?, text: TextView?, message: String?, m_showSpinner: Boolean) {
        button!!.visibility = View.VISIBLE
        closeButton!!.visibility = View.INVISIBLE
        text!!.text = message

        if (!m_showSpinner) folderSpinner!!.setEnabled(false)
    }

    /**
     * Posts the percent and the text to the main thread because both loops run on worker threads.
     */
    private fun postProgress(pb_progress: ProgressBar?, tv_progress: TextView?, progress: Int, str_progress: String) {
        runOnUiThread {
            pb_progress!!.setProgress(progress)
            tv_progress!!.text = str_progress
        }
    } //postProgress

    /**
     * Job state kept at class level, so it outlives a single screen instance and lets a recreated
     * screen continue the same download.
     */
    companion object {
        private var mapName: String? = null
        private var downloadSucceeded = false
        private var downloadUrl: String? = null
        private var thumbnailUrl: String? = null
        private var needsMove = false
        private var defaultMapDir: String? = null
        private var mapDir: String? = null
        /**
         * -1 means no job is tracked; only this class can change it, through startDownload,
         * finishDownload or restoreState.
         */
        var downloadId: Long = -1L
            private set
        private val TAG = DownloadMapActivity::class.java.simpleName
        private val REQUEST_STORAGE_PERMISSION = 1

        val EXTRA_FROM_DOWNLOADS = "fromDownloadsList"

        /**
         * Cleared the first time the single-location label is used, so that label is applied once
         * per process.
         */
        private var firstRun = true

        /**
         * Loads a saved job so the next onCreate skips link handling and resumes polling that job;
         * it does not write to preferences.
         */
        fun restoreState(id: Long, map: String, _url: String, icon_url: String?) {
            downloadId = id
            mapName = map
            downloadUrl = _url
            thumbnailUrl = icon_url
        }
    }

    /**
     * Puts the downloaded thumbnail into the image view; Volley calls onResponse on the main
     * thread.
     */
    private inner class ThumbnailListener : Response.Listener<Bitmap> {
        override fun onResponse(bitmap: Bitmap) {
            thumbnailView!!.setImageBitmap(bitmap)
        }
    }
}
