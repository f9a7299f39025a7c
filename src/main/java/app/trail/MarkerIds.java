/*
 * Exposes two drawable resource ids as public static constants.
 */
package app.trail;

public final class MarkerIds {
    public static final int firstResId = R.drawable.no_marker;
    public static final int secondResId = R.drawable.image1;
}
