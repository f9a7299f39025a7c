// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;
    private List<LatLng> points;
    private Object tag;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    /**
     * Style is fixed by the creation options: unlike the Maps SDK Polyline, this stub has no
     * setColor, setWidth or other style setters.
     */
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }
    public float getZIndex() { return options.getZIndex(); }
    public boolean isVisible() { return options.isVisible(); }
    public boolean isClickable() { return options.isClickable(); }
    public List<PatternItem> getPattern() { return options.getPattern(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void remove() { map.removeShape(this); }
}
