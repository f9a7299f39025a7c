// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

/** Names the image a marker would show: a drawable resource id, or a hue of the default marker. */
public final class BitmapDescriptor {
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
