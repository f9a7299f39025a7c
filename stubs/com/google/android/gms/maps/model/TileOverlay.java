// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileOverlayOptions options;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    /** The provider the map would ask for tiles; this stand-in draws none. */
    public TileProvider getTileProvider() { return options.getTileProvider(); }
    public float getTransparency() { return options.getTransparency(); }
    public float getZIndex() { return options.getZIndex(); }
    public void remove() { map.removeShape(this); }
}
