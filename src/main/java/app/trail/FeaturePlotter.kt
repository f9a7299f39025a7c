/*
 * Draws the features of a GeoJSON layer on a Google map as markers, dashed red lines and
 * translucent red polygons. Each shape is tagged with its feature so a click can be traced back to
 * it, and each is collected in a list the caller owns, which clearPlots later removes from the
 * map. The object also lists the .geojson files in the features folder sorted by name, computes a
 * feature's bounding box, and renders a feature's title and HTML attribute list through Mustache
 * templates. Templates and the highlight marker live in MainActivity.accessor; clearPlots empties
 * the templates, so the next showFeatureDetails call reloads or rebuilds them.
 */
package app.trail

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import solutions.trilobite.geologymapslibrary.MainActivity
import com.google.maps.android.data.Feature
import com.google.maps.android.data.Geometry
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonGeometryCollection
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonLineString
import com.google.maps.android.data.geojson.GeoJsonMultiLineString
import com.google.maps.android.data.geojson.GeoJsonMultiPoint
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon
import com.google.maps.android.data.geojson.GeoJsonPoint
import com.google.maps.android.data.geojson.GeoJsonPolygon
import logging.Logger
import com.samskivert.mustache.Mustache

object FeaturePlotter {

    // subroutines

    private fun isGeoJsonFile(dir: File, filename: String) : Boolean
    {
        // The suffix check is case-sensitive, so "a.GEOJSON" is not listed; the directory test
        // rebuilds the full path from dir and the name.
        return (filename.endsWith(".geojson") && !File(dir.absolutePath + "/" + filename).isDirectory)
    }

    private fun compareFilesByName(lhs: File, rhs: File) : Int
    {
        // Ignoring case puts "alpha.geojson" before "Zeta.geojson", although plain string order
        // would put the capital letter first.
        return lhs.name.compareTo(rhs.name, ignoreCase = true)
    }

    private fun addPointMarker(feature: Feature, point: GeoJsonPoint, theMap: GoogleMap, plots: ArrayList<Any>) {
        // An anchor of (0.5, 0.5) centres the icon on the point rather than standing its bottom
        // edge on it.
        val markerOptions = MarkerOptions().position(point.coordinates)
            .anchor(0.5f,0.5f)
            .zIndex(MainActivity.accessor.GISINDEX)
        val marker = theMap.addMarker(markerOptions)
        val iconBM = BitmapDescriptorFactory.fromResource(R.drawable.mymarker)
        if (marker != null) {
            marker.setIcon(iconBM)
        }
        // The feature tag lets click handlers recover the feature behind the marker.
        marker?.tag = feature
        plots.add(marker as Any)
    }

    private fun addPolygonPlot(feature: Feature, polygon: Geometry<*>, theMap: GoogleMap, plots: ArrayList<Any>) {
        val accessor = MainActivity.accessor
        val lineSize = accessor.screenDensity * 2f
        // The cast exposes the rings as lists of LatLng; drawFeatures calls this only for
        // "Polygon" geometries and for the parts of a MultiPolygon.
        polygon as GeoJsonPolygon
        // The first ring is the outer boundary; alpha 64 of 255 gives a fill about a quarter
        // opaque, and the stroke is 2 pixels per unit of screen density.
        val plotOpts : PolygonOptions = PolygonOptions().addAll(polygon.coordinates[0])
            .strokeColor(Color.RED)
            .zIndex(accessor.GISINDEX)
            .clickable(true)
            .fillColor(Color.argb(64, 255, 0, 0))
            .strokeWidth(lineSize)
        // rings after the first one are holes
        val ringCount = polygon.coordinates.size
        // With a single ring the range 1..0 is empty and no hole is added; with three rings, rings
        // 1 and 2 become holes.
        for (h in 1..(ringCount-1)){
            plotOpts.addHole(polygon.coordinates[h])
        }
        val currPlot = theMap.addPolygon(plotOpts)
        currPlot.tag = feature
        plots.add(currPlot)
    }

    private fun addPolylinePlot(feature: Feature, polyline: GeoJsonLineString, theMap: GoogleMap, plots: ArrayList<Any>) {
        val accessor = MainActivity.accessor
        // Sizes scale with density: at 2.0 the line is 6 px wide, with 12 px dashes and 6 px gaps.
        val lineSize = accessor.screenDensity * 3f
        val dashLength = accessor.screenDensity * 6
        val gapLength = accessor.screenDensity * 3
        val pattern: List<PatternItem> = listOf(Dash(dashLength), Gap(gapLength))
        val plotOpts = PolylineOptions().addAll(polyline.coordinates)
            .color(Color.RED)
            .zIndex(accessor.GISINDEX)
            .clickable(true)
            .width(lineSize)
            .pattern(pattern)
        val currPlot = theMap.addPolyline(plotOpts)
        currPlot.tag = feature
        plots.add(currPlot)
    }

    // functions

    fun clearPlots(plots: ArrayList<Any>)
    {
        val accessor = MainActivity.accessor

        // The highlight reference is dropped together with the shapes so nothing keeps pointing at
        // a removed marker.
        accessor.highlightMarker = null
        for (plot in plots) {
            // Only markers, polylines and polygons are taken off the map; any other entry is
            // simply dropped when the list is cleared.
            when (plot) {
                is Marker -> {
                    plot.remove()
                }
                is Polyline -> {
                    plot.remove()
                }
                is Polygon -> {
                    plot.remove()
                }
            }
        }
        plots.clear()

        // Blank templates make showFeatureDetails load or rebuild them for whichever feature file
        // is drawn next.
        accessor.titleTemplate = ""
        accessor.attribsTemplate = ""
    }

    /**
     * Flattens every coordinate of one geometry into a list; polygon hole rings are included, and
     * any type not matched below, such as GeometryCollection, gives an empty list.
     */
    fun getLatLngs(geometry: Geometry<*>): List<LatLng>
    {
        val points: MutableList<LatLng> = ArrayList()
        when (geometry.geometryType) {
            "Polygon" -> {
                for (ring in (geometry as GeoJsonPolygon).coordinates) {
                    points.addAll(ring)
                }
            }
            "LineString" -> {
                points.addAll((geometry as GeoJsonLineString).coordinates)
            }
            "Point" -> {
                points.add((geometry as GeoJsonPoint).coordinates)
            }
            "MultiPoint" -> {
                for (pt in (geometry as GeoJsonMultiPoint).points) {
                    points.add(pt.coordinates)
                }
            }
            "MultiPolygon" -> {
                for (mpoly in (geometry as GeoJsonMultiPolygon).polygons) {
                    for (poly in mpoly.coordinates) {
                        points.addAll(poly)
                    }
                }
            }
            "MultiLineString" -> {
                for (mline in (geometry as GeoJsonMultiLineString).lineStrings) {
                    points.addAll(mline.coordinates)
                }
            }
        }
        return points
    }

    fun listFeatureFiles(ctx: Context): List<File> {
        val result: MutableList<File> = ArrayList()
        val baseFolder = MapUtils.getMapFolder(ctx.getString(R.string.features_folder), ctx)
        try {
            // A null folder from getMapFolder, or a null listing from listFiles, throws a
            // NullPointerException that the catch turns into an empty result.
            val fileArray = baseFolder!!.listFiles { dir: File, filename: String ->
                isGeoJsonFile(dir, filename)
            }
            result.addAll(Arrays.asList(*fileArray))
        }
        catch (npe: NullPointerException) {
            // missing or unreadable folder: an empty list is returned
        }
        Collections.sort(result) { lhs: File, rhs: File ->
            compareFilesByName(lhs, rhs)
        }
        return result
    }

    /**
     * Collects the points of the geometry, flattening a GeometryCollection one level by running
     * getLatLngs on each member. build() needs at least one included point, so a feature with no
     * geometry, or only unhandled types, cannot yield bounds.
     */
    fun getBounds(feature: GeoJsonFeature): LatLngBounds {
        val points: MutableList<LatLng> = ArrayList()
        if (feature.hasGeometry()) {
            val geom = feature.getGeometry()
            if (geom.geometryType == "GeometryCollection") {
                for (gc in (geom as GeoJsonGeometryCollection).geometries) {
                    points.addAll(getLatLngs(gc))
                }
            } else {
                points.addAll(getLatLngs(geom))
            }
        }
        val result = LatLngBounds.builder()
        for (pt in points) {
            result.include(pt)
        }
        return result.build()
    }

    /**
     * Returns without drawing if either the layer or the map is null.
     */
    fun drawFeatures(theLayer: GeoJsonLayer?, plots: ArrayList<Any>, theMap: GoogleMap?) {
        if (theLayer == null) {
            return
        }
        if (theMap == null) {
            return
        }

        // This clears the feature plots, not the plots list passed in, so callers must
        // clear that list themselves before redrawing.
        clearPlots(MainActivity.accessor.featurePlots)
        for (feature in theLayer.features) {
            val geom = feature.geometry
            // Multi-part geometries produce one shape per part, each tagged with the same feature,
            // so one feature can own several entries in plots.
            if (geom.geometryType == "Point") {
                val point = geom as GeoJsonPoint
                addPointMarker(feature, point, theMap, plots)
            } else if (geom.geometryType == "MultiPoint") {
                val points = geom as GeoJsonMultiPoint
                for (point in points.points) {
                    addPointMarker(feature, point, theMap, plots)
                }
            } else if (geom.geometryType == "LineString") {
                val polyline = geom as GeoJsonLineString
                addPolylinePlot(feature, polyline, theMap, plots)
            } else if (geom.geometryType == "MultiLineString") {
                val polylines = geom as GeoJsonMultiLineString
                for (polyline in polylines.lineStrings) {
                    addPolylinePlot(feature, polyline, theMap, plots)
                }
            } else if (geom.geometryType == "Polygon") {
                addPolygonPlot(feature, geom, theMap, plots)
            } else if (geom.geometryType == "MultiPolygon") {
                val polygons = geom as GeoJsonMultiPolygon
                for (polygon in polygons.polygons) {
                    addPolygonPlot(feature, polygon, theMap, plots)
                }
            } else {
                // any other geometry type is skipped
                continue
            }
        }
    }

    fun showFeatureDetails(feature: Feature, context: Context) {
        // title and attribute templates are kept as JSON in a .mustache file beside the feature file
        val mustachePath = MapUtils.getMapFolderPath(context.getString(R.string.features_folder),
            context) + "/" + MainActivity.accessor.featureFileName.replace(".geojson", ".mustache")
        val mustacheFile = File(mustachePath)
        // Templates are built once per loaded file: a non-empty attribs template means an earlier
        // call already set them.
        if (MainActivity.accessor.attribsTemplate == "") {
            var readOK = false
            if (mustacheFile.exists()) {
                val mustacheJSON = mustacheFile.readText(Charsets.UTF_8)
                try {
                    // If "title" parses but "attribs" is missing, the title read here stays set,
                    // and the loop below rebuilds only the attribute list.
                    val mustacheInfo = JSONObject(mustacheJSON)
                    MainActivity.accessor.titleTemplate = mustacheInfo.getString("title")
                    MainActivity.accessor.attribsTemplate = mustacheInfo.getString("attribs")
                    readOK = true
                } catch (e: JSONException) {
                    // a malformed template file is rebuilt below
                }
            }
            if (!readOK) {
                // For a key "Name" this appends "<b>Name</b>: {{Name}}<br />" and, because the
                // title is still empty, sets the title to "{{{Name}}}". The label is HTML-encoded
                // by hand, the double-brace value is escaped by Mustache, and the triple-brace
                // title is not escaped; the first key matching "title" or "name" in any case wins.
                for (key in feature.propertyKeys) {
                    if (key != "gml_id") {
                        MainActivity.accessor.attribsTemplate += "<b>" + TextUtils.htmlEncode(key) + "</b>: {{" + key + "}}<br />\n"
                        if (MainActivity.accessor.titleTemplate == "") {
                            if (key.lowercase(Locale.ENGLISH) == "title" || key.lowercase(Locale.ENGLISH) == "name") {
                                MainActivity.accessor.titleTemplate = "{{{$key}}}"
                            }
                        }
                    }
                }
                // With no title or name key, the formatted feature file name becomes a fixed title
                // with no placeholders.
                if (MainActivity.accessor.titleTemplate == "") {
                    MainActivity.accessor.titleTemplate = MapUtils.formatMapLabel(MainActivity.accessor.featureFileName, 30)
                }
                val mustacheInfo = JSONObject()
                mustacheInfo.accumulate("title", MainActivity.accessor.titleTemplate)
                mustacheInfo.accumulate("attribs", MainActivity.accessor.attribsTemplate)
                // Saving the result means later loads of this feature file take the read path
                // instead of rebuilding.
                mustacheFile.writeText(mustacheInfo.toString(), Charsets.UTF_8)
            }
        }

        val attribs = HashMap<String, String>()
        for (key in feature.propertyKeys) {
            var propVal = feature.getProperty(key)
            // Null property values render as empty text, while placeholders for keys this feature
            // lacks render as "n/a" through defaultValue.
            propVal = propVal ?: ""
            attribs[key] = propVal
        }
        val renderer = Mustache.compiler().defaultValue("n/a")

        MainActivity.accessor.pageTitle = renderer.compile(MainActivity.accessor.titleTemplate).execute(attribs)
        Logger.log("Geojson title: " + MainActivity.accessor.pageTitle)
        MainActivity.accessor.htmlContent = Mustache.compiler().defaultValue("n/a").compile(MainActivity.accessor.attribsTemplate).execute(attribs)
        // The attribute HTML is prefixed with the encoded, formatted file name and a horizontal
        // rule.
        MainActivity.accessor.htmlContent = TextUtils.htmlEncode(MapUtils.formatMapLabel(MainActivity.accessor.featureFileName, 30)) + "<hr />" + MainActivity.accessor.htmlContent
        Logger.log("Geojson HTML: " + MainActivity.accessor.htmlContent)
    }
}
