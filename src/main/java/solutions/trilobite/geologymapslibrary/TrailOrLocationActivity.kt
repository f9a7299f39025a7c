/*
 * Edits the trail or location selected on the map, and exports or deletes every feature inside the
 * map view. It works on shared state held in MainActivity: selectedTrail, selectedLocation, the
 * trails and locations lists, currentTrail and trailDatabase. onCreate reads the intent extras
 * "isTrail", "isNew", "index" and the four bounds values, then fills the name and description
 * fields. onPause and onDestroy copy those fields into memory and then into the database, unless a
 * delete has set finishRequested. Each export builds CSV, GeoJSON or KML text as a list of lines
 * and passes it to shareFile, which writes a cache file and opens a share chooser.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.trail.MapUtils
import app.trail.Location2
import app.trail.StringIds
import app.trail.Trail
import app.trail.TrailDatabase
import app.trail.ViewIds
import app.trail.drawableRes
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import picker.ColourPicker
import solutions.trilobite.geologymapslibrary.databinding.TrailOrLocationBinding
import logging.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Activity for editing a Trail or Location.
 */
class TrailOrLocationActivity : AppCompatActivity() {

    /**
     * Only the field matching isTrail is set, from MainActivity.selectedLocation or selectedTrail
     * in onCreate. Later methods dereference the matching one with !!.
     */
    private var location: Location2? = null
    private var trail: Trail? = null

    private var colourButton: ImageButton? = null

    /**
     * Palette entry without its first character, as stored by setColour. It names the
     * "circle_<colour>" drawable and becomes the location's label when saved.
     */
    private var colour: String? = null

    private var appContext: Context? = null

    /**
     * Set just before finish() on each delete path, so that onPause and onDestroy do not write a
     * deleted item back to memory or the database.
     */
    private var finishRequested = false

    /**
     * True while the edited location has not yet been inserted into the database. The first save
     * inserts it and clears this flag, and deleteItem then skips the database delete for that
     * index.
     */
    private var isNew = false

    /**
     * Position of the edited item in MainActivity.trails or MainActivity.locations, taken from the
     * "index" extra, which defaults to 0.
     */
    private var index = 0

    /**
     * Visible map area from the intent extras. Every bulk export and deleteInBounds keeps only the
     * features that fall inside it.
     */
    private var bounds: LatLngBounds? = null

    private var isTrail = true

    private lateinit var binding: TrailOrLocationBinding

    /**
     * Missing extras default to 0.0, so absent bounds collapse to the single point (0,0). Example:
     * north -33.8, south -34.0, east 151.3 and west 151.1 give sw (-34.0,151.1) and ne
     * (-33.8,151.3). LatLngBounds rejects a south latitude greater than the north one.
     */
    private fun readBoundsExtra(): LatLngBounds {
        val north = intent.getDoubleExtra("north", 0.0)
        val south = intent.getDoubleExtra("south", 0.0)
        val east  = intent.getDoubleExtra("east", 0.0)
        val west  = intent.getDoubleExtra("west", 0.0)
        val ne = LatLng(north, east)
        val sw = LatLng(south, west)
        return LatLngBounds(sw, ne)
    }

    /**
     * Positive button of the onDeleteFeatures dialog. The dialog arguments are not used.
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        deleteInBounds()
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        // no operation
    }

    /**
     * Lowercases the colour and looks the drawable up by name, so "Red" becomes "circle_red".
     * getIdentifier returns 0 when no such drawable exists, and the default circle is shown
     * instead. It needs colour and colourButton to be set, which onCreate does first.
     */
    private fun updateColourIcon() {
        val colour = colour!!.lowercase(Locale.ENGLISH)
        val imageName = "circle_$colour"
        val colourId = resources.getIdentifier(
            imageName,
            "drawable",
            packageName
        )
        if (colourId == 0) {
            colourButton!!.setImageResource(drawableRes.defaultCircle)
        } else {
            colourButton!!.setImageResource(colourId)
        }
    }

    /**
     * Copies the edit fields into the in-memory trail or location; for a location it also stores
     * colour as the label. Exports call it first so they include unsaved text, and
     * updateTitleDescDatabase depends on it for trails.
     */
    private fun updateTitleDescMemory() {
        Logger.log("updateTitleDescMemory()")
        val title = binding.nameInput.text.toString()
        val description = binding.descriptionInput.text.toString()
        if (isTrail) {
            trail!!.trailName = title
            trail!!.trailDescription = description
        } else {
            location!!.title = title
            location!!.descr = description
            location!!.label = colour!!
        }
    }

    /**
     * Does nothing when MainActivity.trailDatabase is null. Trails are saved from the in-memory
     * values. Locations are saved from the text fields directly, with the position taken from
     * MainActivity.selectedLocation rather than from the location field.
     */
    private fun updateTitleDescDatabase() {
        val database = MainActivity.trailDatabase
        if (database != null) {
            if (isTrail) {
                database.updateTrail(
                    trail!!.trailId,
                    trail!!.trailName,
                    trail!!.trailDescription
                )
            } else {
                val id = location!!.id
                val coord = MainActivity.selectedLocation!!.position
                val title = binding.nameInput.text.toString()
                val description = binding.descriptionInput.text.toString()
                if (isNew) {
                    // Cleared before the insert, so the next pause or destroy updates this row
                    // instead of inserting it a second time.
                    isNew = false
                    database.insertLocation(
                        id,
                        title,
                        description,
                        colour!!,
                        coord
                    )
                } else {
                    database.updateLocation(
                        id,
                        title,
                        description,
                        colour!!
                    )
                }
            }
        }
    }

    /**
     * This method removes all of the trails (or locations) in the current view from memory and from the database.
     */
    fun deleteInBounds() {
        // Walks from the last index down, so a removeAt inside deleteItem only shifts entries that
        // have already been visited.
        if (isTrail) {
            var ii = MainActivity.trails.size - 1
            while (ii >= 0) {
                val trail = MainActivity.trails[ii]
                if (trail.getBoundsContains(bounds!!)) {
                    deleteItem(ii)
                }
                ii -= 1
            }
        } else {
            var ii = MainActivity.locations.size - 1
            while (ii >= 0) {
                val location = MainActivity.locations[ii]
                val coord = location.position
                if (bounds!!.contains(coord)) {
                    deleteItem(ii)
                }
                ii -= 1
            }
        }
        // Prevents onPause and onDestroy from saving the item that was just deleted.
        finishRequested = true
        finish()
    }

    fun showMessage(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(MapUtils.getAppString(applicationContext, "app_name"))
        builder.setNeutralButton("OK", null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Compares both coordinates with exact double equality and skips the entry with the same id.
     * It shows at most one warning and returns at the first match. It needs location to be
     * non-null.
     */
    fun warnOnDuplicates() {
        for (otherLocation in MainActivity.locations) {
            if (otherLocation.position.longitude == location!!.position.longitude) {
                if (otherLocation.position.latitude == location!!.position.latitude) {
                    if (otherLocation.id != location!!.id) {
                        showMessage("Warning: There is a duplicate location under this location - you should delete this location after copying the title and description.")
                        return
                    }
                }
            }
        }
    }

    /**
     * An index past the end of the list is ignored. For a trail it deletes the database row and
     * empties the polylines, points and speeds, but the Trail object is not removed from
     * MainActivity.trails here.
     */
    fun deleteItem(index: Int) {
        if (isTrail) {
            if(index < MainActivity.trails.size) {
                val trail = MainActivity.trails[index]
                val trailDatabase = MainActivity.trailDatabase
                trailDatabase!!.deleteTrail(trail.trailId)
                trail.removePolylines()
                trail.polylineOptions.clear()
                trail.points.clear()
                trail.speeds.clear()
            }
        } else {
            if (index < MainActivity.locations.size) {
                val location = MainActivity.locations[index]
                // The location being edited is never in the database while isNew is set, so only
                // the list entry is removed.
                if (isNew && index == this.index) {
                    // a new location is not yet in the database
                } else {
                    val trailDatabase = MainActivity.trailDatabase
                    trailDatabase!!.deleteLocation(location.id)
                }
                MainActivity.locations.removeAt(index)
            }
        }
    }

    fun setColour(colour: String?) {
        this.colour = colour
    }

    /**
     * This method exports all of the locations currently within view, in CSV format.
     */
    fun exportLocationsCsv() {
        // Saves the edited text first, so the location open in this screen exports with its
        // current title and description.
        updateTitleDescMemory()
        val lines = ArrayList<String>()
        lines.add("id,title,descr,longitude,latitude,colour\n")
        for (location in MainActivity.locations) {
            if (bounds!!.contains(location.position)) {
                // Always six decimal places, e.g. 151.2 becomes "151.200000"; "###" does not limit
                // the integer digits. A '.' separator in every locale, as in the trails export.
                val decimalFormat = DecimalFormat("###.000000", DecimalFormatSymbols(Locale.ENGLISH))
                val longitude = decimalFormat.format(location.position.longitude)
                val latitude = decimalFormat.format(location.position.latitude)
                // Every field is wrapped in double quotes, so inner double quotes become single
                // quotes to keep the quoting intact. For example, He said "hi" becomes He said
                // 'hi'.
                val title = location.title.replace(
                    "\"",
                    "'"
                )
                val description = location.descr.replace(
                    "\"",
                    "'"
                )
                lines.add(
                    "\"" + location.id +
                            "\",\"" + title +
                            "\",\"" + description +
                            "\",\"" + longitude +
                            "\",\"" + latitude +
                            "\",\"" + location.label + "\"\n"
                )
            }
        }
        // The file name gets a number from MapUtils.nextImportId, so successive exports do not
        // overwrite each other.
        shareFile(
            lines,
            "AusGeoTravelMaps-locns-" + MapUtils.nextImportId(applicationContext) + ".csv",
            "text/csv"
        )
    }

    /**
     * Writes the lines to the app's external cache directory and shares the file. The authority
     * packageName + ".fileprovider" must match a FileProvider declared for this app, or
     * getUriForFile fails. appContext must already be set, which onCreate does.
     */
    fun shareFile(lines: List<String>, filename: String, mimetype: String) {
        val outputDir = appContext!!.externalCacheDir
        val outputFile = File(outputDir, filename)
        val par = outputFile.parentFile!!
        if (!par.exists()) {
            // mkdir creates only the last directory level.
            par.mkdir()
        }
        // Removes any earlier file with the same name before it is written again.
        if (outputFile.exists()) {
            outputFile.delete()
        }
        try {
            val fileWriter = FileWriter(outputFile)
            try {
                for (line in lines) {
                    fileWriter.write(line)
                }
                fileWriter.flush()
            } finally {
                fileWriter.close()
            }
        }
        catch(e: IOException) {
            e.printStackTrace()
            // nothing is shared from a file that could not be written
            Toast.makeText(appContext, "Could not write $filename", Toast.LENGTH_LONG).show()
            return
        }
        // If writing fails, the method has already returned, so the chooser only ever offers a
        // file that was written completely.
        val outputFileUri = FileProvider.getUriForFile(
            appContext!!,
            appContext!!.packageName + ".fileprovider",
            outputFile
        )
        Logger.log("PackageName: " + appContext!!.packageName + ".fileprovider")
        Logger.log("URI: " + outputFileUri)
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI passed in
        // EXTRA_STREAM.
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, outputFileUri)
            type = mimetype
        }
        startActivity(
            Intent.createChooser(
                shareIntent,
                resources.getText(StringIds.chooserTitle)
            )
        )
    }

    /**
     * This method exports all of the trails currently within view, in CSV format.
     */
    fun exportTrailsCsv() {
        updateTitleDescMemory()
        val lines = ArrayList<String>()
        // Writes one row per point. Coordinates use Double.toString rather than the six-decimal
        // format of the locations export, and only title and description are quoted.
        lines.add("id,title,descr,longitude,latitude,speed,srid\n")
        for (trail in MainActivity.trails) {
            if (trail.getBoundsContains(bounds!!)) {
                val points = trail.points
                val speeds = trail.speeds
                var pointNum = 0
                var start = true
                for (point in points) {
                    // speeds is indexed in step with points, so it must hold at least as many
                    // entries as points.
                    val speed = speeds[pointNum]
                    // Only the first row of a trail carries its title and description. Example:
                    // trail 7 with three points gives one full row followed by two rows of the
                    // form "7,,,lon,lat,speed, 4326".
                    if (start) {
                        start = false
                        val title = trail.trailName.replace(
                            "\"",
                            "'"
                        )
                        val description = trail.trailDescription.replace(
                            "\"",
                            "'"
                        )
                        lines.add(
                            trail.trailId.toString() + ",\"" + title + "\",\"" +
                                    description + "\"," + point.longitude + "," + point.latitude + "," + speed + ","
                                    + " 4326"
                                    + //4326 is SRID for WGS84
                                    "\n"
                        )
                    } else {
                        lines.add(trail.trailId.toString() + ",,," + point.longitude + "," + point.latitude +
                                "," + speed +
                                ","+ " 4326" //4326 is SRID for WGS84
                                + "\n"
                        )
                    }
                    pointNum += 1
                }
            }
        }
        shareFile(
            lines,
            "AusGeoTravelMaps-trails-" + MapUtils.nextImportId(applicationContext) + ".csv",
            "text/csv"
        )
    }

    /**
     * Looks each view up by id and casts it, so a missing view or one of a different type throws.
     * It must run after setContentView.
     */
    fun applyTypefaces() {
        (findViewById<View>(ViewIds.headingText) as TextView).setTypeface(MainActivity.mediumFont)
        (findViewById<View>(ViewIds.subheadingText) as TextView).setTypeface(MainActivity.mediumFont)
        (findViewById<View>(ViewIds.detailHeadingText) as TextView).setTypeface(MainActivity.mediumFont)
        (findViewById<View>(ViewIds.sectionHeadingText) as TextView).setTypeface(MainActivity.mediumFont)
        (findViewById<View>(ViewIds.markersLabel) as TextView).setTypeface(MainActivity.regularFont)
        (findViewById<View>(ViewIds.linesLabel) as TextView).setTypeface(MainActivity.regularFont)
        (findViewById<View>(ViewIds.deleteLabel) as TextView).setTypeface(MainActivity.regularFont)
        (findViewById<View>(ViewIds.footerLabel) as TextView).setTypeface(MainActivity.regularFont)
        (findViewById<View>(ViewIds.nameInputField) as EditText).setTypeface(MainActivity.regularFont)
        (findViewById<View>(ViewIds.descriptionInputField) as EditText).setTypeface(MainActivity.regularFont)
    }

    /**
     * Sets every label for the current mode. For a location, the heading shows its position
     * through a DecimalFormat that follows the device locale. For example, 151.2 becomes
     * "151.200000", or "151,200000" in a comma locale, unlike the English-symbol CSV export.
     */
    fun updateLabels() {
        if (isTrail) {
            binding.headingLabel.text = resources.getText(StringIds.trailHeading)
            binding.subheadingLabel.text = resources.getText(StringIds.trailSubheading)
            binding.nameLabel.text = resources.getText(StringIds.trailNameLabel)
            binding.descriptionLabel.text = resources.getText(StringIds.trailDescriptionLabel)
            binding.markersLabel.text = resources.getText(StringIds.trailMarkersLabel)
            binding.linesLabel.text = resources.getText(StringIds.trailLinesLabel)
            binding.deleteLabel.text = resources.getText(StringIds.trailDeleteLabel)
            binding.buttonA.text = resources.getText(StringIds.trailButtonA)
            binding.buttonB.text = resources.getText(StringIds.trailButtonB)
            binding.footerLabel.text = resources.getText(StringIds.trailFooter)
        } else {
            val decimalFormat = DecimalFormat("###.000000")
            if (location != null) {
                val location = location!!
                val longitude = decimalFormat.format(location.position.longitude)
                val latitude = decimalFormat.format(location.position.latitude)
                binding.headingLabel.text = "Location [GPS: $longitude,$latitude]"
            } else {
                binding.headingLabel.text = resources.getText(StringIds.locationHeading)
            }
            binding.subheadingLabel.text = resources.getText(StringIds.locationSubheading)
            binding.nameLabel.text = resources.getText(StringIds.locationNameLabel)
            binding.descriptionLabel.text = resources.getText(StringIds.locationDescriptionLabel)
            binding.markersLabel.text = resources.getText(StringIds.locationMarkersLabel)
            binding.linesLabel.text = resources.getText(StringIds.locationLinesLabel)
            binding.deleteLabel.text = resources.getText(StringIds.locationDeleteLabel)
            // the two button labels are swapped relative to the trail view
            binding.buttonA.text = resources.getText(StringIds.trailButtonB)
            binding.buttonB.text = resources.getText(StringIds.trailButtonA)
            binding.footerLabel.text = resources.getText(StringIds.locationFooter)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log("onCreate()")
        super.onCreate(savedInstanceState)
        // The binding has to be inflated and set as the content view before applyTypefaces and
        // findViewById can find any view.
        binding = TrailOrLocationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        applyTypefaces()
        appContext = applicationContext
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        val returnIntent = Intent()
        // The result is set to OK up front, so every way of leaving this screen reports RESULT_OK.
        setResult(RESULT_OK, returnIntent)
        val extras = intent
        isTrail  = extras.getBooleanExtra("isTrail", true)
        colourButton = findViewById(ViewIds.colourButtonId)
        if (isTrail) {
            supportActionBar!!.title = "Manage trail"
            colourButton!!.visibility = View.INVISIBLE
            trail = MainActivity.selectedTrail
            binding.nameInput.setText(trail?.trailName ?: "")
            binding.descriptionInput.setText(trail?.trailDescription ?: "")
        } else {
            supportActionBar!!.title = "Manage location"
            location = MainActivity.selectedLocation
            binding.nameInput.setText(location?.title ?: "")
            binding.descriptionInput.setText(location?.descr ?: "")
            // With no label available, the default colour without its first character is used,
            // matching the form setColour stores.
            colour = location?.label ?: TrailDatabase.companion.defaultColour.substring(1)
            updateColourIcon()
            // Only locations are checked, and only when the screen opens.
            warnOnDuplicates()
        }
        isNew = extras.getBooleanExtra("isNew", false)
        index = extras.getIntExtra("index", 0)
        // bounds and isNew are read after the fields are filled; updateLabels runs last because
        // the location heading needs location.
        bounds = readBoundsExtra()
        updateLabels()
    }

    /**
     * Deletes only the item at index, then finishes without saving, because finishRequested is set
     * first.
     */
    fun onDeleteFeature(view: View) {
        this.deleteItem(index)
        finishRequested = true
        finish()
    }

    /**
     * Only asks for confirmation; the bulk delete runs in deleteInBounds once the positive button
     * is pressed.
     */
    fun onDeleteFeatures(view: View) {
        val title : String
        val message = "These will be lost if you haven't backed them up as a CSV file."
        val buttonText : String
        if (isTrail) {
            title = "Delete ALL trails in the map view?"
            buttonText = "Delete trails"
        } else {
            title = "Delete ALL locations in the map view?"
            buttonText = "Delete locations"
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(buttonText) { dialog, which -> onDeleteConfirmed(dialog,which) }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> onDeleteCancelled(dialog,which) }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Saves a second time after onPause. A new location was already inserted on pause, so this
     * call updates it.
     */
    override fun onDestroy() {
        Logger.log("onDestroy()")
        if (!finishRequested) {
            updateTitleDescMemory()
            updateTitleDescDatabase()
        }
        super.onDestroy()
    }

    /**
     * Saves whenever the screen loses focus, including when the share chooser opens.
     */
    override fun onPause() {
        Logger.log("onPause()")
        if (!finishRequested) {
            updateTitleDescMemory()
            updateTitleDescDatabase()
        }
        super.onPause()
    }

    /**
     * Exports the kind of feature being edited; onShareCSV2 exports the other kind.
     */
    fun onShareCSV1(view: View) {
        Logger.log("onShareCSV1()")
        if (isTrail) {
            exportTrailsCsv()
        } else {
            exportLocationsCsv()
        }
    }

    fun onShareCSV2(view: View) {
        Logger.log("onShareCSV2()")
        if (isTrail) {
            exportLocationsCsv()
        } else {
            exportTrailsCsv()
        }
    }

    /**
     * Builds one FeatureCollection holding the trails in view, followed by the locations in view.
     * The first flag puts a "\n,\n" separator between features but not before the first one, so an
     * empty view yields an empty features array. Unlike the KML export, MainActivity.currentTrail
     * is not included.
     */
    fun onShareGEOJSON(view: View) {
        Logger.log("onShareGEOJSON()")
        updateTitleDescMemory()
        val lines = ArrayList<String>()
        lines.add("\n        {\n" +
                "        \"type\" : \"FeatureCollection\",\n" +
                "        \"features\" : [\n\n        ")
        var first = true
        for (trail in MainActivity.trails) {
            if (trail.getBoundsContains(bounds!!)) {
                if (first) {
                    first = false
                } else {
                    lines.add("\n,\n")
                }
                val geoJsonLines = trail.toGeoJson()
                lines.addAll(geoJsonLines)
            }
        }
        for (location in MainActivity.locations) {
            if (bounds!!.contains(location.position)) {
                if (first) {
                    first = false
                } else {
                    lines.add("\n,\n")
                }
                val geoJsonLines = location.toGeoJson()
                lines.addAll(geoJsonLines)
            }
        }
        lines.add("]}")
        shareFile(
            lines,
            "AusGeoTravelMaps-" + MapUtils.nextImportId(applicationContext) + ".geojson",
            "application/vnd.geo+json"
        )
    }

    /**
     * Exports only the trail or location open here, wrapped between Trail.styleDefinitions() and
     * Trail.closingTag(). The list from styleDefinitions is appended to, so it must be mutable.
     */
    fun onShareTrailOrLocnKML(view: View) {
        updateTitleDescMemory()
        val lines = Trail.styleDefinitions()
        val filename : String
        val kmlLines : List<String>
        if (isTrail) {
            filename = "AusGeoTravelMaps-trail-" + trail!!.trailId + ".kml"
            kmlLines = trail!!.toKml()
        } else {
            filename = "AusGeoTravelMaps-locn-" + location!!.id + ".kml"
            kmlLines =location!!.toKml()
        }
        lines.addAll(kmlLines)
        lines.add(Trail.closingTag())
        shareFile(lines,filename,"application/vnd.google-earth.kml+xml")
    }

    /**
     * Exports every trail and location in view, plus MainActivity.currentTrail when it qualifies,
     * all in one KML document.
     */
    fun onShareTrailsAndLocationsKML(view: View) {
        updateTitleDescMemory()
        val lines = Trail.styleDefinitions()
        for (trail in MainActivity.trails) {
            if (trail.getBoundsContains(bounds!!)) {
                lines.addAll(trail.toKml())
            }
        }
        val currentTrail = MainActivity.currentTrail
        if (currentTrail != null) {
            // Bounds are recomputed before getBoundsContains, and only a trail with at least two
            // points is exported.
            currentTrail.computeBounds()
            if (currentTrail.points.size > 1) {
                if (currentTrail.getBoundsContains(bounds!!)) {
                    lines.addAll(currentTrail.toKml())
                }
            }
        }
        for (location in MainActivity.locations) {
            if (bounds!!.contains(location.position)) {
                lines.addAll(location.toKml())
            }
        }
        lines.add(Trail.closingTag())
        shareFile(
            lines,
            "AusGeoTravelMaps-" + MapUtils.nextImportId(applicationContext) + ".kml",
            "application/vnd.google-earth.kml+xml"
        )
    }

    /**
     * Shows the palette in four columns. The selected position indexes
     * TrailDatabase.companion.palette; the colour int it passes is only logged. The icon is
     * refreshed at once, but the choice is saved only by the next updateTitleDescMemory.
     */
    fun tapBtnColour(view: View) {
        val colourPicker = ColourPicker(this)
        val colourList = TrailDatabase.companion.palette
        colourPicker.setColours(colourList)
        colourPicker.setColumns(4)
        colourPicker.setOnColourSelectedListener(object : ColourPicker.OnColourSelectedListener{
            override fun onDismiss() {}
            override fun onColourSelected(
                position: Int,
                colour: Int
            ) {
                Logger.log(
                    "Color: " + colour + ", Position: " + position
                )
                setColour(TrailDatabase.companion.palette[position].substring(1))
                updateColourIcon()
                return
            }
        })
        colourPicker.show()
        return
    }

    companion object {
        private val TAG = "TrailOrLocationActivity"
    }
}
