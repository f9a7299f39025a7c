// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;
    private Object tag;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    /**
     * These read the options and stay fixed, while SDK polygons also have setters such as
     * setPoints.
     */
    public List<LatLng> getPoints() { return options.getPoints(); }
    public List<List<LatLng>> getHoles() { return options.getHoles(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public int getFillColor() { return options.getFillColor(); }
    public boolean isClickable() { return options.isClickable(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void remove() { map.removeShape(this); }
}
