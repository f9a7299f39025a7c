package app.trail;

public final class LayoutIds2 {
    public static final int resId = R.layout.info_window;
}
