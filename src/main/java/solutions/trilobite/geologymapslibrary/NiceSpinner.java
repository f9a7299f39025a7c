package solutions.trilobite.geologymapslibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class NiceSpinner extends AppCompatSpinner {
	public NiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void setSelection(int position) {
		// Compared before the super call, which makes the position current and would make this
		// check always true.
		final boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
		    // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
		    getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position, boolean animate) {
		// Same check as setSelection(int), for the animated variant.
		final boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
		    // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
		    getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
