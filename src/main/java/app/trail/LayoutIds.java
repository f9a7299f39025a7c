package app.trail;

/**
 * Layout ids as constants.
 */
public final class LayoutIds {
    public static final int disclaimer = R.layout.disclaimer;
    public static final int activityHtmlDetails = R.layout.activity_html_details;
}
