/*
 * Fills a spinner with the feature files listed by FeaturePlotter and loads the file the user
 * picks. Each entry is a five-string array: label, kind, file name, size text and fit. A heading
 * row and a no-layer row come first whenever any file exists. The selection listener acts only
 * after a touch. It sets the chosen file name and the subscription flag on MainActivity's
 * accessor, calls loadFeatureFile, then returns the spinner to the heading row. getView always
 * shows the currently loaded file rather than the selected row.
 */
package solutions.trilobite.geologymapslibrary;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.trail.FeaturePlotter;
import app.trail.MapUtils;
import app.trail.StringIds;
import app.trail.drawableRes;

import logging.Logger;

public class TypeSpinnerAdapter extends BaseAdapter {

	private final Context context;
	final String tag = "SpinnerGeojsonAdapter";
	private ArrayList<String[]> entries;
	private final MainActivity activity;

	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
		
		/**
		 * Set by onTouch so that only selections following a touch are acted on. Picking row 0
		 * returns without clearing it.
		 */
		private boolean userTouched = false;
		
		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int pos, long id) {
			Logger.debug("onItemSelected()");
			if ( userTouched ) {
				if ( pos == 0 ) {
					return;
				} else {
					MainActivity.accessor.setHasSubscription(false);
					// Row 1 is the no-layer entry: an empty file name plus cleared plots leave
					// nothing loaded.
					if ( pos == 1 ) {
						MainActivity.accessor.setFeatureFileName("");
						FeaturePlotter.INSTANCE.clearPlots(MainActivity.accessor.getFeaturePlots());
					} else {
						String mapName = entries.get(pos)[2];
						// Only the subset rows of large files turn the subscription flag on. Every
						// other pick leaves it false from the reset above.
						if ( entries.get(pos)[4].equals("subset")) {
							MainActivity.accessor.setHasSubscription(true);
						}
						MainActivity.accessor.setFeatureFileName(mapName);
					}
					activity.loadFeatureFile();
					// Returns the spinner to the heading row after each load.
					parent.setSelection(0);
				}
				userTouched = false;
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Logger.debug("onNothingSelected()");
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userTouched = true;
			return false;  // let the spinner handle the touch as usual
		}
	}
	
	public TypeSpinnerAdapter(MainActivity activity, Spinner spinner) {
		super();
		this.activity = activity;
		this.context = activity.getApplicationContext();
		SpinnerSelectionListener listener = new SpinnerSelectionListener();	    
		spinner.setOnTouchListener(listener);
		spinner.setOnItemSelectedListener(listener);
		Logger.debug("Update Geojson List ..");
		this.loadGeojsonFiles();		
	}

	public void loadGeojsonFiles(){
		this.entries = new ArrayList<>();
		// entries is rebuilt from scratch. With no files it stays empty, so the spinner has no
		// rows, not even the heading.
		List<File> files = FeaturePlotter.INSTANCE.listFeatureFiles(this.context);
		boolean needHeader = true;
		if (files.size() > 0) {
			for (File file : files) {
				if ( needHeader) {
					this.entries.add(new String[]{context.getString(StringIds.headingTitle), "heading", "heading", "**", "**"});
					this.entries.add(new String[]{context.getString(StringIds.noLayer), "nolayer", "**", "**", "**"});
					needHeader = false;
				}
				String fileName = file.getName();
				String name = MapUtils.INSTANCE.formatMapLabel(fileName,25);
				long fSize = file.length();
				// Integer division truncates. For example, 3,000,000 bytes gives 2, so the file is
				// big and gets an extra subset row, while 2,000,000 bytes gives 1 and the file
				// stays small.
				long mbSize = fSize/1024/1024;
				String fileSize = MapUtils.INSTANCE.formatFileSize(fSize);
				if (mbSize < 2) { // files of 2 MB or more also get an entry that plots only the current view
					this.entries.add(new String[]{name,"geojson", fileName, fileSize, "small"});
				} else {
					this.entries.add(new String[]{name,"geojson", fileName, fileSize, "big"});
					this.entries.add(new String[]{"    -- only plot data in current view --","geojson", fileName, fileSize, "subset"});
				}
			}
		}
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
		Logger.debug("getDropDownView");
		TextView txt = new TextView(context);
		txt.setPadding(16, 8, 16, 8);
		txt.setTextSize(18);
		txt.setGravity(Gravity.CENTER_VERTICAL);
		String text = entries.get(position)[0];
		String tag = entries.get(position)[1];
		String source = entries.get(position)[2];
		// Bolds every row whose file name equals the loaded one, so a big file and its subset row
		// both turn bold. When the loaded name is empty, the no-layer row is bolded instead.
		if (source.equals(MainActivity.accessor.getFeatureFileName()) || 
				( MainActivity.accessor.getFeatureFileName().equals("") && text.equals(context.getString(StringIds.noLayer))) ) {
			txt.setTypeface(MainActivity.accessor.getBoldFont());
		}
		if ( tag.equals("heading")) {
			txt.setTextColor(Color.WHITE);
			txt.setBackgroundColor(Color.parseColor("#A0A0A0"));
		} else {
			if (tag.equals("nolayer")) {
				txt.setTextColor(Color.BLACK);
			} else {
				String fileSize = entries.get(position)[3];
				String fileFit=  entries.get(position)[4];
				if (fileFit.equals("small")) {
					txt.setTextColor(Color.BLACK);
					text += " [" + fileSize + "]";
				} else if ( fileFit.equals("big")) {
					txt.setTextColor(Color.RED);
					text += " [" + fileSize + "]";
				} else if (fileFit.equals("subset")) {
					txt.setTextColor(Color.BLACK);
				} else {
					// A fit value other than the three known ones returns the view with no text
					// set.
					return txt;
				}
			}
		}
		txt.setText(text);
		return txt;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the file-name column, which holds "heading" or "**" for the two fixed rows.
		return entries.get(pos)[2];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		Logger.debug("getView");
		TextView txt = new TextView(context);
		txt.setGravity(Gravity.CENTER);
		txt.setPadding(16, 8, 8, 8);
		txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				drawableRes.dropdownArrow, 0);
		String text = "";
		String featureFileName = MainActivity.accessor.getFeatureFileName();
		// An empty name means no layer is loaded, which is what picking row 1 sets.
		if ( featureFileName.equals("")) {
			text = context.getString(StringIds.noLayer);
		} else {
			text = MapUtils.INSTANCE.formatMapLabel(featureFileName,25);
		}
		txt.setText(text);
		txt.setTextColor(Color.parseColor("#000000"));
		txt.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
		txt.setTypeface(MainActivity.accessor.getRegularFont());
		return txt;
	}

	/**
	 * Compares labels, so any row whose label equals the heading title is disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		// disable the heading level
		return ( ! entries.get(position)[0].equals(context.getString(StringIds.headingTitle)));
	}
}
