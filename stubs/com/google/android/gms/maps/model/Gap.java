// Stand-in for the Google Maps SDK model class (see LatLng): keeps what it is given, draws nothing.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) { super(length); }
}
