/*
 * Exposes view resource ids as public int constants so other code can refer to them by these
 * names. Several names differ from the id they hold: headingText holds headingLabel,
 * detailHeadingText holds nameLabel, sectionHeadingText holds descriptionLabel, nameInputField
 * holds nameInput and colourButtonId holds colourButton.
 */
package app.trail;

/**
 * View ids as constants.
 */
public final class ViewIds {
    public static final int speakButton = R.id.speakButton;
    public static final int disclaimerTextView = R.id.disclaimerTextView;
    public static final int detailsWebView = R.id.detailsWebView;
    public static final int headingText = R.id.headingLabel;
    public static final int subheadingText = R.id.subheadingLabel;
    public static final int detailHeadingText = R.id.nameLabel;
    public static final int sectionHeadingText = R.id.descriptionLabel;
    public static final int markersLabel = R.id.markersLabel;
    public static final int linesLabel = R.id.linesLabel;
    public static final int deleteLabel = R.id.deleteLabel;
    public static final int footerLabel = R.id.footerLabel;
    public static final int nameInputField = R.id.nameInput;
    public static final int descriptionInputField = R.id.descriptionInput;
    public static final int colourButtonId = R.id.colourButton;
}
