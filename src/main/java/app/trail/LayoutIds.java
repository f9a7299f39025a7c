/*
 * Holds layout resource ids as public int constants under names of their own.
 */
package app.trail;

/**
 * Layout ids as constants.
 */
public final class LayoutIds {
    public static final int disclaimer = R.layout.disclaimer;
    public static final int activityHtmlDetails = R.layout.activity_html_details;
    public static final int resId = R.layout.info_window;
}
