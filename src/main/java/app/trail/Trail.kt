/*
 * Records a trail as parallel lists of positions and speeds and turns them into map polylines
 * split by speed. Points faster than ten times walkSpeed form red (magenta) drive segments, and
 * the rest form green walk segments. addPoint appends data and invalidates the cached bounds.
 * buildPolylines converts points to PolylineOptions incrementally: it keeps finished segments and
 * rebuilds only from the saved restart state. addToMap hands those options to GoogleMap and keeps
 * the resulting Polyline objects. toKml exports only the polylines currently on a map, and its
 * output belongs between styleDefinitions and closingTag; toGeoJson exports the raw points.
 */
package app.trail

import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.json.JSONObject
import java.util.Locale
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import solutions.trilobite.geologymapslibrary.MainActivity

class Trail (val trailId: Int ) {

        var trailName = "Trail #" + trailId
        var trailDescription: String = ""

        /**
         * points and speeds are parallel lists, because addPoint appends to both, so speeds[i] is
         * the speed recorded at points[i].
         */
        val points = mutableListOf<LatLng>()
        val speeds = mutableListOf<Float>()  // in metres per second
        val polylines = mutableListOf<Polyline>()                  // used when added to map
        val polylineOptions = mutableListOf<PolylineOptions>()  // used on-demand

        /**
         * Restart state that addSegment writes when it completes a segment: the point where the
         * next segment begins, the point index to resume from, and the number of finished
         * PolylineOptions that buildPolylines keeps. restartColour holds the zone of the open
         * trailing segment.
         */
        private var restartPoint: LatLng? = null
        private var restartIndex = 0
        private var restartColour: Zone? = null
        var restartPolylineCount  = 0
                private set

        // cached value of computed bounds
        private var cachedBounds: LatLngBounds? = null
        /**
         * True when cachedBounds is current; computeBounds sets it and addPoint clears it.
         */
        private var boundsValid = false

        private val walkSpeed  = 0.2778f // 1 km/h in metres per second
        private val speedMultiplier = 10f         // above this multiple of walkSpeed a point counts as driving
        private val maxPointsPerSegment = 1000    // max number of points per polyline

        companion object {

                /**
                 * Returns the KML prologue as fragments: the XML declaration, the opening kml and
                 * Document elements, and the style and style-map definitions that toKml placemarks
                 * reference as #red-pushpin and #green-pushpin. The Document element stays open
                 * until closingTag.
                 */
                fun styleDefinitions() : MutableList<String> {

                        val result = mutableListOf<String>()

                        result.add ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\"\n" +
                                "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n" +
                                "<Document><name>Aus Geology Travel Maps</name>\n")

                        result.add("<StyleMap id=\"red-pushpin\"><Pair><key>normal</key><styleUrl>#red-pushpin11</styleUrl></Pair>\n" +
                               "<Pair><key>highlight</key><styleUrl>#red-pushpin13</styleUrl></Pair></StyleMap>\n")
                        result.add("<StyleMap id=\"green-pushpin\"><Pair><key>normal</key><styleUrl>#green-pushpin11</styleUrl></Pair>\n" +
                               "<Pair><key>highlight</key><styleUrl>#green-pushpin13</styleUrl></Pair></StyleMap>\n")
                        result.add("<StyleMap id=\"black-pushpin\"><Pair><key>normal</key><styleUrl>#black-pushpin11</styleUrl></Pair>\n" +
                               "<Pair><key>highlight</key><styleUrl>#black-pushpin13</styleUrl></Pair></StyleMap>\n")

                        result.add("<Style id=\"red-pushpin11\"><IconStyle><scale>1.1</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff1400fc</color><width>3</width></LineStyle></Style>\n")
                        result.add("<Style id=\"green-pushpin11\"><IconStyle><scale>1.1</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff0bff27</color><width>3</width></LineStyle></Style>\n")

                        result.add("<Style id=\"green-pushpin13\"><IconStyle><scale>1.3</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff0bff27</color><width>3</width></LineStyle></Style>\n")
                        result.add("<Style id=\"red-pushpin13\"><IconStyle><scale>1.3</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff1400fc</color><width>3</width></LineStyle></Style>\n")

                        result.add("<Style id=\"black-pushpin11\"><IconStyle><scale>1.1</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff000000</color><width>3</width></LineStyle></Style>\n")
                        result.add("<Style id=\"black-pushpin13\"><IconStyle><scale>1.3</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle>\n<LineStyle><color>ff000000</color><width>3</width></LineStyle></Style>\n")

                        result.add("<StyleMap id=\"m_ylw-pushpin\"><Pair><key>normal</key><styleUrl>#s_ylw-pushpin</styleUrl></Pair>")
                        result.add( "<Pair><key>highlight</key><styleUrl>#s_ylw-pushpin_hl</styleUrl></Pair></StyleMap>")
                        result.add( "<Style id=\"s_ylw-pushpin\"><IconStyle><scale>1.1</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle></Style>")
                        result.add( "<Style id=\"s_ylw-pushpin_hl\"><IconStyle><scale>1.3</scale>" +
                                "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                                "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                                "</IconStyle></Style>")

                        return result
                }

                /**
                 * Closes the Document and kml elements opened by styleDefinitions.
                 */
                fun closingTag() : String {
                        return  "</Document></kml>\n"
                }
        }

        /**
         * Finds where the speed crosses the drive threshold, assuming speed changes linearly from
         * pt1 to pt2. With speed1 1.0, speed2 5.0 and a threshold of 2.778 m/s, a = (2.778 - 5)/(1
         * - 5) ≈ 0.556, so the point lies about 44% of the way from pt1 to pt2. buildPolylines
         * calls this only when the two points are in different zones, so one speed is above the
         * threshold and the other is not, and the denominator cannot be zero.
         */
        private fun interpolate (pt1: LatLng, speed1 : Float, pt2 : LatLng, speed2: Float) : LatLng {
                val a = (speedMultiplier * walkSpeed - speed2)/(speed1 - speed2)
                val b = 1.0 - a
                val lat = a * pt1.latitude  + b * pt2.latitude
                val lon = a * pt1.longitude + b * pt2.longitude
                return LatLng(lat, lon)
        }

        /**
         * Appends one PolylineOptions built from the buffer, coloured magenta for RED and green
         * otherwise, with its width scaled by screen density. A true firstSegment marks a finished
         * segment, so the restart state moves past it. The final call from buildPolylines passes
         * false and records only the zone of the open tail, which the next rebuild discards and
         * redraws.
         */
        private fun addSegment (buffer: MutableList<LatLng>, zone: Zone, interpolatedPoint: LatLng,
                                index : Int, firstSegment : Boolean, activateMap : Boolean) {
                val density = MainActivity.screenDensity
                val lineWidth = 2 * density
                val options = PolylineOptions()
                        .width(lineWidth)
                        .geodesic(false)
                        .zIndex(MainActivity.TRAILINDEX)
                        .visible(activateMap)
                        .clickable(true)
                options.addAll(buffer)
                options.color((if (zone == Zone.RED) Color.MAGENTA else Color.GREEN))
                polylineOptions.add(options)

                if (firstSegment) {
                        restartIndex = index
                        restartPoint = interpolatedPoint
                        restartPolylineCount = polylineOptions.size
                }
                else {
                        restartColour = zone
                }
        }

        /**
         * Starts the next segment at the boundary point followed by points[index], so consecutive
         * polylines share an endpoint and the drawn line has no gap.
         */
        private fun restartSegment (buffer: MutableList<LatLng>, interpolatedPoint: LatLng, index: Int) {
                buffer.clear()
                buffer.add(interpolatedPoint)
                buffer.add(points[index])
        }

        /**
         * Builds a GeoJSON Feature as string fragments meant to be concatenated. JSONObject
         * escapes the id, title and description, and coordinates are written longitude first, as
         * GeoJSON requires. With no points the coordinates array is empty.
         */
        fun toGeoJson () : List<String> {

                val result = mutableListOf<String>()

                result.add ("""
            { "type" : "Feature",
              "properties" :
            """)
                val map = mapOf ("id" to trailId.toString(), "title" to trailName, "descr" to trailDescription )
                result.add (JSONObject(map).toString() + ", \"geometry\" : " + "{ \"type\" : \"LineString\", \"coordinates\" : [")

                var first = true
                for (point in points) {
                        // A comma goes before every point except the first, so the array never
                        // ends with a trailing comma.
                        if (first) first = false
                        else {
                                result.add (",")
                        }

                        result.add ("[" + point.longitude + "," + point.latitude + "]")
                }

                result.add ("]}\n}\n")

                return result
        }

        fun toKml () : List<String> {

                val result = mutableListOf<String>()

                val escName = MapUtils.escapeXml(trailName)
                // The description element is written, escaped, only when the description is
                // non-empty; the name is always escaped.
                val firstString = if (trailDescription == "") "<Folder>\n" + "<name>" + escName +
                                "</name>" + "<open>0</open>\n"
                        else "<Folder>\n" + "<name>" + escName + "</name>" +
                                "<open>0</open>\n" + "<description>" + MapUtils.escapeXml(trailDescription) + "</description>\n"

                result.add (firstString)

                // Placemarks come from polylines, the objects actually added to a map, so a trail
                // never passed to addToMap exports an empty Folder.
                for (polyline in polylines) {
                        val colour : String
                        val description : String

                        // driving segments are drawn in magenta by addSegment
                        if (polyline.color == Color.MAGENTA) {
                                colour = "red"
                                description = "Drive"
                        }
                        else {
                                colour = "green"
                                description = "Walk"
                        }

                        result.add ("<Placemark><name>$description</name><styleUrl>#$colour-pushpin</styleUrl>" +
                                "<LineString><tessellate>1</tessellate><coordinates>\n")
                        for (point in polyline.points) {
                                // Locale.ENGLISH keeps the decimal separator a dot whatever the
                                // device locale, which KML coordinates need.
                                result.add (String.format (Locale.ENGLISH,"%.7f,%.7f,0\n", point.longitude, point.latitude))
                        }
                        result.add ("</coordinates></LineString></Placemark>\n")
                }

                result.add ("</Folder>\n")

                return result
        }


        fun addPoint(coord: LatLng, speedMetresPerSecond: Float) {
                points.add(coord)
                speeds.add(speedMetresPerSecond)
                boundsValid = false
        }

        /**
         * Tests whether box overlaps the cached trail bounds by comparing edges on both axes. The
         * !! means computeBounds must already have run on a non-empty trail, otherwise this
         * throws.
         */
        fun intersects(box: LatLngBounds): Boolean {
                val r = box.northeast.longitude
                val l = box.southwest.longitude
                val t = box.northeast.latitude
                val b = box.southwest.latitude

                val trailBounds = cachedBounds!!

                val top    = trailBounds.northeast.latitude
                val bottom = trailBounds.southwest.latitude
                val left   = trailBounds.southwest.longitude
                val right  = trailBounds.northeast.longitude

                return (r >= left) && (l <= right) && (t >= bottom) && (b <= top)
        }

        /**
         * Returns null for an empty trail and otherwise the smallest box holding every point,
         * cached until addPoint changes the points.
         */
        fun computeBounds(): LatLngBounds?  {

                if (points.size == 0)
                        return null

                if (boundsValid)
                        return cachedBounds

                //  SW bounds: min lat, min long, NE bounds: max lat, max long;
                var minLat = 360.0
                // The starting values lie outside the valid latitude and longitude ranges, so the
                // first point replaces all four.
                var maxLat = -360.0
                var maxLon = -360.0
                var minLon = 360.0

                for (point in points) {
                        val lat = point.latitude
                        if (lat > maxLat)
                                maxLat = lat
                        val lon = point.longitude
                        if (lon > maxLon)
                                maxLon = lon
                        if (lat < minLat)
                                minLat = lat
                        if (lon < minLon)
                                minLon = lon
                }

                val southwest = LatLng(minLat, minLon)
                val northeast = LatLng(maxLat, maxLon)
                cachedBounds = LatLngBounds(southwest, northeast)
                boundsValid = true

                return cachedBounds
        }

        /**
         * Converts points into PolylineOptions, reusing finished segments from earlier calls.
         * Entries from restartPolylineCount onward, the open tail of the last build, are removed,
         * the buffer is reseeded with restartPoint, and scanning resumes at restartIndex. A
         * segment is closed at each zone change, at an interpolated crossing point, and whenever a
         * single-zone run reaches maxPointsPerSegment points. Returns the field list itself,
         * unchanged when there are fewer than two points.
         */
        fun buildPolylines (activateMap : Boolean) : List<PolylineOptions> {

                var lastColour = Zone.RED
                var curColour = Zone.RED
                val buffer = mutableListOf<LatLng>()
                val pointCount = points.size

                if (pointCount < 2)
                        return polylineOptions

                var i = polylineOptions.size - 1
                while (i >= restartPolylineCount) {
                        polylineOptions.removeAt(i)
                        i--
                }

                if (restartPoint != null)
                        buffer.add(restartPoint!!)

                // Seeds lastColour with the open tail's zone, which is the zone at restartIndex,
                // so a resumed scan sees no false colour change there; RED is the default on the
                // first build.
                lastColour = restartColour ?: Zone.RED

                // segmentOffset counts points in the current segment, starting at -1 so that the
                // first point counts as 0.
                var segmentOffset = -1
                var lastIndex = 0
                var index = restartIndex
                while (index < pointCount) {
                        segmentOffset++
                        val speed = speeds[index]

                        // The drive threshold is speedMultiplier * walkSpeed = 10 * 0.2778 ≈ 2.778
                        // m/s. A point at 3 m/s is RED, one at 2.5 m/s is GREEN, and a speed
                        // exactly at the threshold counts as GREEN.
                        curColour = if (speed > speedMultiplier * walkSpeed) Zone.RED else Zone.GREEN

                        // Index 0 has no predecessor to compare or interpolate with, so it only
                        // starts the buffer.
                        if (index != 0) {
                                if (curColour != lastColour) {
                                        // get a change of colour, compute interpolation
                                        val i1 = index - 1
                                        val pt1 = points[i1]
                                        val speed1 = speeds[i1]
                                        val pt2 = points[index]
                                        val speed2 = speeds[index]

                                        val interpolatedPoint = interpolate (pt1, speed1, pt2, speed2)
                                        buffer.add(interpolatedPoint)
                                        // The finished segment ends at the crossing point and
                                        // takes the previous zone's colour; the next segment
                                        // starts from that same point.
                                        addSegment (buffer, lastColour, interpolatedPoint, index, true, activateMap)
                                        restartSegment (buffer, interpolatedPoint, index)
                                        segmentOffset = 0
                                }
                                else {
                                        // Long same-zone runs are split so that no polyline grows
                                        // beyond about maxPointsPerSegment points.
                                        if (segmentOffset <  maxPointsPerSegment)
                                                buffer.add(points[index])
                                        else {
                                                // just show a segment; no interpolation in this segment
                                                val interpolatedPoint = points[index - 1]
                                                // The split segment ends at the previous point,
                                                // which also opens the next segment, so the current
                                                // point goes only into the new buffer.
                                                addSegment (buffer, lastColour, interpolatedPoint, index, true, activateMap)
                                                restartSegment (buffer, interpolatedPoint, index)
                                                segmentOffset = 0
                                        }
                                }
                        }
                        else {
                                buffer.add(points[index])
                        }

                        lastColour = curColour
                        lastIndex = index
                        index += 1
                }

                // Adds the still-open tail with firstSegment false, so the restart state stays at
                // the last finished boundary and this tail is rebuilt when new points arrive.
                addSegment (buffer, curColour, points[lastIndex], lastIndex, false, activateMap)
                return polylineOptions
        }

        /**
         * Returns true only when some recorded point lies inside screenBounds, with the bounds
         * overlap test as a cheap first filter. A trail whose line crosses the screen with no
         * vertex inside it returns false.
         */
        fun getBoundsContains(screenBounds: LatLngBounds): Boolean {

                computeBounds()
                val bounds = cachedBounds
                return if ((bounds != null) && intersects (screenBounds)) {
                        for (point in points) {
                                if (screenBounds.contains(point))
                                        return true
                        }
                        false
                } else false
        }

        /**
         * Changes only the stored options, so this affects polylines that addToMap creates later
         * but not Polyline objects already on a map.
         */
        fun showAllPolylines() {
                for (polyline in polylineOptions) {
                        polyline.visible(true)
                }
        }

        /**
         * Replaces this trail's polylines on mMap: the old ones are removed and the options are
         * rebuilt, with new segments visible. Each new Polyline is clickable and tagged with this
         * Trail.
         */
        fun addToMap(mMap: GoogleMap) {

                removePolylines()

                val polylineOptions = buildPolylines (true)
                if (polylineOptions.size > 0){

                        for (options in polylineOptions) {
                                val polyline = mMap.addPolyline(options)

                                polyline.tag = this
                                polylines.add(polyline)                  }
                }
        }

        fun getPointCount(): Int {

                return points.size
        }

        /**
         * Removes the polylines from whatever map holds them and forgets them, while
         * polylineOptions and the restart state are kept, so a later addToMap reuses finished
         * segments.
         */
        fun removePolylines() {
                // remove previous set of polylines
                polylines.forEach {
                        it.remove()
                }
                polylines.clear()
        }

}
