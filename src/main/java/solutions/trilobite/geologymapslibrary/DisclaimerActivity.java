/*
 * Shows the disclaimer text and waits for an explicit choice. Accept stores state 0 and disagree
 * stores state 1 on MainActivity's accessor, and each then closes the screen. The back button is
 * overridden to do nothing, so the screen can only be left through one of the two choices.
 */
package solutions.trilobite.geologymapslibrary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.trail.LayoutIds;
import app.trail.StringIds;
import app.trail.ViewIds;

import logging.Logger;

public class DisclaimerActivity extends ui.BaseActivity {

	public void onAccept(View v) {
		Logger.debug("onAccept()");
		MainActivity.accessor.setDisclaimerState(0);
		finish();		
	}
	
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.disclaimer);
		((TextView)findViewById(ViewIds.disclaimerTextView)).setText(this.getString(StringIds.disclaimerText));
	}

	public void onDisagree(View v) {
		Logger.debug("onDisagree()");
		MainActivity.accessor.setDisclaimerState(1);
		finish();
	}
}
