/*
 * Exposes drawable resource ids as public int constants, mostly renamed to camel case, such as
 * defaultCircle for default_circle.
 */
package app.trail;

/**
 * Drawable ids as constants.
 */
public final class drawableRes {
    public static final int no_marker = R.drawable.no_marker;
    public static final int defaultCircle = R.drawable.default_circle;
    public static final int dropdownArrow = R.drawable.dropdown_arrow;
    public static final int mapIcon = R.drawable.map_icon;
    public static final int menuIcon = R.drawable.menu_icon;
    public static final int transparencyIcon = R.drawable.transparency_icon;
}
