package solutions.trilobite.geologymapslibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewUbuntu extends AppCompatTextView {

	public TextViewUbuntu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MainActivity.accessor must be set before this view is inflated.
		this.setTypeface(MainActivity.accessor.getRegularFont());
	}
}
