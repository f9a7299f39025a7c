/*
 * Loads a GeoJSON file into a shared layer on the calling thread, then hands plotting to the UI
 * thread. Reading, parsing and styling work only through MainActivity.accessor, which later steps
 * read back through the same shared fields. On the UI thread, features outside the visible region
 * may be removed first when there is a subscription and a map. The rest are then drawn, any open
 * dialog is dismissed, and a toast reports the count.
 */
package solutions.trilobite.geologymapslibrary

import android.graphics.Color
import android.widget.Toast
import app.trail.FeaturePlotter
import app.trail.MapUtils
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.data.geojson.GeoJsonLayer
import java.io.File
import org.json.JSONObject

internal class PlotFeaturesTask(private val file: File, private val activity: MainActivity) : () -> Unit {

    /**
     * Lets the task be passed as a plain function. It runs on whichever thread calls it; only
     * plotFeatures is moved to the UI thread.
     */
    override fun invoke() = loadAndPlot()

    fun loadAndPlot() {
        val accessor = MainActivity.accessor

        // Reads the whole file as UTF-8, then parses it as one JSON object; a read or parse
        // failure ends the task before any UI work.
        val jsonData = file.readText(Charsets.UTF_8)

        val geoJson = JSONObject(jsonData)
        // The layer is built with no map, so nothing is drawn yet; drawing happens later through
        // FeaturePlotter.drawFeatures.
        accessor.geoJsonLayer = GeoJsonLayer(null, geoJson)
        if (accessor.geoJsonLayer == null) {
            return
        }

        // These default styles, shared by every polygon, line and point in the layer, are set
        // before the features are drawn.
        val polygonStyle = accessor.geoJsonLayer!!.defaultPolygonStyle
        polygonStyle.strokeColor = Color.RED
        polygonStyle.strokeWidth = accessor.markerHue
        polygonStyle.isClickable = true

        val lineStringStyle = accessor.geoJsonLayer!!.defaultLineStringStyle
        lineStringStyle.color = Color.RED
        lineStringStyle.width = accessor.markerHue

        val pointStyle = accessor.geoJsonLayer!!.defaultPointStyle
        pointStyle.alpha = 0.5f
        pointStyle.title = MapUtils.formatMapLabel(accessor.featureFileName, 30)
        pointStyle.snippet = "(tap here for more info)"

        // The count is taken before filtering; plotFeatures starts from it and lowers it for each
        // feature it removes.
        val geoJsonFeatureCount = accessor.geoJsonLayer!!.features.count()

        activity.runOnUiThread {
            plotFeatures(activity, geoJsonFeatureCount)
        }
    }

    companion object {

        private fun plotFeatures(activity: MainActivity, featureCount: Int) {
            val accessor = MainActivity.accessor
            var count = featureCount

            // Remove the features that lie outside the visible map region
            if (accessor.hasSubscription && MainActivity.getMap(activity) != null) {

                val map = MainActivity.getMap(activity)!!

                val bounds = map.projection.visibleRegion.latLngBounds
                // Walks from the last index down, so removing the feature at i does not shift the
                // positions still to be visited.
                var i = featureCount - 1
                while (i >= 0) {
                    val feature = accessor.geoJsonLayer!!.features.elementAt(i)

                    var geoBounds: LatLngBounds? = feature.boundingBox
                    // Features with no bounding box in the GeoJSON get bounds computed by
                    // FeaturePlotter instead.
                    if (geoBounds == null)
                        geoBounds = FeaturePlotter.getBounds(feature)

                    if (!MapUtils.boundsOverlap(bounds, geoBounds)) {
                        accessor.geoJsonLayer!!.removeFeature(feature)
                        count--
                    }

                    i--
                }
            }

            // Draws whatever features remain in the layer; without a subscription or a map, none
            // have been removed.
            FeaturePlotter.drawFeatures(accessor.geoJsonLayer, accessor.featurePlots, MainActivity.getMap(activity))

            if (activity.currentDialog != null) {
                activity.currentDialog!!.dismiss()
            }
            // The toast reports the remaining count: with 10 features and 3 outside the view, it
            // reads "Plotted 7 features".
            Toast.makeText(MainActivity.getAppContext(activity), "Plotted " + count + " features", Toast.LENGTH_LONG).show()
        }
    }
}
