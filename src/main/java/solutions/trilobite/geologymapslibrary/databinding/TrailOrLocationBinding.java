/*
 * Binds the views of the trail_or_location layout to public fields. inflate creates the layout
 * without a parent, and the constructor looks up each view once by id. The root is kept private
 * and reached through getRoot.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import solutions.trilobite.geologymapslibrary.R;

/**
 * View binding for the trail_or_location layout.
 */
public final class TrailOrLocationBinding {
  private final ScrollView rootView;
  public final TextView headingLabel;
  public final TextView subheadingLabel;
  public final TextView nameLabel;
  public final EditText nameInput;
  public final TextView descriptionLabel;
  public final EditText descriptionInput;
  public final TextView markersLabel;
  public final TextView linesLabel;
  public final Button buttonA;
  public final Button buttonB;
  public final TextView deleteLabel;
  public final TextView footerLabel;

  /**
   * findViewById returns null for an id missing from the layout, so a field can be null if the
   * layout changes.
   */
  private TrailOrLocationBinding(ScrollView rootView) {
    this.rootView = rootView;
    headingLabel = rootView.findViewById(R.id.headingLabel);
    subheadingLabel = rootView.findViewById(R.id.subheadingLabel);
    nameLabel = rootView.findViewById(R.id.nameLabel);
    nameInput = rootView.findViewById(R.id.nameInput);
    descriptionLabel = rootView.findViewById(R.id.descriptionLabel);
    descriptionInput = rootView.findViewById(R.id.descriptionInput);
    markersLabel = rootView.findViewById(R.id.markersLabel);
    linesLabel = rootView.findViewById(R.id.linesLabel);
    buttonA = rootView.findViewById(R.id.buttonA);
    buttonB = rootView.findViewById(R.id.buttonB);
    deleteLabel = rootView.findViewById(R.id.deleteLabel);
    footerLabel = rootView.findViewById(R.id.footerLabel);
  }

  public static TrailOrLocationBinding inflate(LayoutInflater inflater) {
    // The layout's root must be a ScrollView, or this cast throws ClassCastException. Passing no
    // parent leaves the root's layout parameters unset until the caller attaches it.
    return new TrailOrLocationBinding((ScrollView) inflater.inflate(R.layout.trail_or_location, null, false));
  }

  public ScrollView getRoot() {
    return rootView;
  }
}
