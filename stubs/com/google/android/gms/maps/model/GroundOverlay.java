// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;

    public GroundOverlay(GoogleMap map) {
        this.map = map;
    }

    public void remove() { map.removeShape(this); }
}
