/*
 * Holds one trail location (an id, a title, a description, a colour label and a LatLng) and
 * renders it three ways: as GeoJSON Feature fragments, as KML Placemark fragments, and as a marker
 * on a GoogleMap. Both text exporters return ordered lists of string pieces rather than one
 * string, so a caller concatenates them in order to get the whole element. Title, description and
 * label can change through setters, but id and position have no setters and keep their constructor
 * values. When no label is given, the label is the database companion's default colour with its
 * first character dropped.
 */
package app.trail;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import solutions.trilobite.geologymapslibrary.MainActivity;

public final class Location2 {
    /**
     * Has no setter, so it keeps the constructor value; toGeoJson writes it as a string property.
     */
    private int id;
    private String title = "";
    private String descr = "";
    /**
     * Set only in the constructor; both exporters write it longitude first.
     */
    private LatLng position;
    /**
     * The constructor always overwrites this, either with the given label or with this same
     * trimmed default.
     */
    private String label=TrailDatabase.companion.getDefaultColour().substring(1);
    /**
     * Constructor for the location
     * @param xid integer
     */
    public Location2(int xid, @NonNull String smallTitle, @NonNull String longDescr, @Nullable String lbl, double latitude, double longitude) {
        super();
        this.id = xid;
        this.title = smallTitle;
        this.descr = longDescr;
        // A null label falls back to the default colour with its first character removed, the same
        // value as the field initializer.
        if (lbl!=null) {
            this.label = lbl;
        } else {
            label= TrailDatabase.companion.getDefaultColour().substring(1);
        }
        // Takes latitude first here, while both exporters emit longitude before latitude.
        this.position = new LatLng(latitude,longitude);
}
    /**
     * Returns this location as a list of GeoJSON feature fragments
     * @return list of strings
     */
    public final List<String> toGeoJson() {
         // properties, no style attrs
        List mStringBuffer = new ArrayList();
        // Opens the Feature object and its properties key; the JSON object added next is that
        // key's value.
        String geoLocation='\n' + "" +
                "            { \"type\" : \"Feature\"," + '\n'+
                "              \"properties\" :"+'\n'+
                "            ";
        mStringBuffer.add(geoLocation);
        // All three properties are written as strings, so id 7 becomes "7"; JSONObject escapes
        // quotes and control characters in the title and description.
        Map properties = MapsKt.mapOf(TuplesKt.to("id", String.valueOf(this.id)),
                TuplesKt.to("title", this.title),
                TuplesKt.to("descr", this.descr));
        JSONObject jsonObject = new JSONObject(properties);
        String geojsonString =jsonObject.toString();
        // After the properties object come the geometry key and an open coordinates array, which
        // the next two fragments fill and close.
        geoLocation=geojsonString+
                ", \"geometry\" : { \"type\" : \"Point\", \"coordinates\" : [";
        mStringBuffer.add(geoLocation);
// this finishes up the current location.
        String buffer= this.position.longitude+
                ","+this.position.latitude;
        // GeoJSON order is longitude then latitude, so LatLng(52.1, -1.5) yields "-1.5,52.1".
        mStringBuffer.add(buffer);
        // Closes the coordinates array, the geometry and the Feature with no trailing comma, so a
        // caller joining several features adds its own separators.
        mStringBuffer.add("]}"+
                '\n'+ "}"+
                '\n');
        return mStringBuffer;
    }
    //getters and setters

    public final LatLng getPosition() {
        return this.position;
    }

    public final String getDescr() {
        return this.descr;
    }

    public final void setDescr(@NonNull String descr) {
        this.descr = descr;
    }

    public final String getLabel() {
            return this.label;
        }

    public final void setLabel(@NonNull String label) {
            this.label = label;
        }

    public final int getId() {
            return this.id;
        }

    public final String getTitle() {
            return this.title;
    }

    public final void setTitle(@NonNull String title) {
            this.title = title;
        }
    /**
     * Builds one KML Placemark as ordered fragments; only the title and description pass through
     * MapUtils.escapeXml, while numbers and fixed tags go in raw.
     */
    public final List<String> toKml() {
        List mStringBuffer = new ArrayList();

        mStringBuffer.add("<Placemark>"+
                '\n'+
                '<'+
                "name>"+
                '\n');
        MapUtils mapUtils = MapUtils.INSTANCE;
        mStringBuffer.add(mapUtils.escapeXml(this.title));
        mStringBuffer.add(
                "\n"+
                        '<'+
                        '/'+
                        "name>"+
                        '\n'+
                        '<'+
                        "description>"+
                        '\n');

        // Unlike the title, the escaped description gets no newline before its closing tag.
        mStringBuffer.add(mapUtils.escapeXml(this.descr));

        // LookAt places the viewpoint over the point, with longitude and latitude written as plain
        // double strings.
        mStringBuffer.add("<"+
                '/'+
                "description>"+
                '\n'+
                '<'+
                "LookAt>"+
                '\n'+
                '<'+
                "longitude>"+
                this.position.longitude+'<'+
                '/'+
                "longitude>"+
                '\n');
        mStringBuffer.add( '<'+
                "latitude>"+
                this.position.latitude+'<'+
                '/'+
                "latitude>"+
                '\n');

        // The view settings are the same for every location: a range of 10000.0, with altitude and
        // tilt both 0.
        mStringBuffer.add(
                '<'+
                        "range>"+
                        "10000.0"+
                        '<'+
                        '/'+
                        "range>"+
                        '\n'+
                        '<'+
                        "altitude>"+
                        "0"+
                        '<'+
                        '/'+
                        "altitude>"+
                        '\n'+
                        '<'+
                        "tilt>"+
                        "0"+
                        '<'+
                        '/'+
                        "tilt>"+
                        '\n'+
                        '<'+
                        '/'+
                        "LookAt>"+
                        '\n');
        // Refers to a style by id, which the enclosing KML document has to define; no newline
        // follows, so <Point> starts on the same line.
        mStringBuffer.add( '<'+
                "styleUrl>"+
                '#'+
                "m_ylw-pushpin"+
                '<'+
                '/'+
                "styleUrl>");

        // KML coordinates are longitude,latitude,altitude with altitude fixed at 0, for example
        // "-1.5,52.1,0".
        mStringBuffer.add( '<'+
                "Point>"+
                '\n'+
                '<'+
                "coordinates>"+
                this.position.longitude+
                ","+
                this.position.latitude+
                ","+
                "0"+
                '<'+
                '/'+
                "coordinates>"+
                '\n');

        // Closes Point and Placemark with no trailing newline.
        mStringBuffer.add( "<"+
                '/'+
                "Point>"+
                '\n'+
                '<'+
                '/'+
                "Placemark>");

        return mStringBuffer;
    }

    /**
     * Centers the marker on the point and records it in locationMarkers. It tags the marker with
     * this object so click handlers can get it back. resourceId 0 falls back to the no_marker
     * drawable.
     */
    public final void addToMap(@NonNull GoogleMap mMap, int resourceId) {
        BitmapDescriptor icon;
        // Every location marker shares the z-index taken from MainActivity.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(this.position)
                .anchor(0.5F,0.5F)
                .zIndex(MainActivity.Companion.getLOCNINDEX());
        Marker marker=mMap.addMarker(markerOptions);
        MainActivity.Companion.getLocationMarkers().add(marker);
        marker.setTag(this);
        marker.setSnippet("Tap here for more info");
        // Any nonzero id goes straight to fromResource, so it has to name a drawable resource.
        if (resourceId==0) {
            icon = BitmapDescriptorFactory.fromResource(drawableRes.no_marker);
        }
        else {
            icon = BitmapDescriptorFactory.fromResource(resourceId);
        }
        // The icon is set after the marker is added, so until this call the marker shows the map's
        // default pin.
        marker.setIcon(icon);

    }
}
