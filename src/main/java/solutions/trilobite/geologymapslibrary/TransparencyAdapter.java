/*
 * Feeds the overlay spinner, which chooses a map file to draw over the current map, or none.
 * loadTransparencies builds a fresh list of {label, kind, identifier} rows from the map directory:
 * a heading, a none row, then one row per file, or nothing when no files exist. The touch-gated
 * listener stores the chosen identifier as the overlay file name, with none stored as an empty
 * string, and then calls the activity's openMapFile. The drop-down bolds the active overlay, and
 * the closed spinner shows only an icon whose background changes when an overlay is set.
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

import app.trail.MapUtils;
import app.trail.StringIds;
import app.trail.drawableRes;

import logging.Logger;

public class TransparencyAdapter extends BaseAdapter {
    private final Context context;
    private final MainActivity activity;
    private ArrayList<String[]> entries;

    private class TransparencySelectionListener implements android.widget.AdapterView.OnItemSelectedListener,View.OnTouchListener {
        private boolean touched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.log("onItemSelected()");
            // Acts only on selections that follow a touch; position 0 is the heading and is
            // ignored.
            if (touched) {
                String value = parent.getItemAtPosition(position).toString();
                if (position == 0) {
                    return;
                }
                // The none row is stored as an empty overlay name, which the rest of this class
                // treats as no overlay.
                if (value.equals("none"))
                    MainActivity.accessor.setOverlayFileName("");
                else
                    MainActivity.accessor.setOverlayFileName(value);
                // The overlay name is stored before openMapFile runs, and openMapFile is given
                // null rather than a map name.
                activity.openMapFile(null);
                parent.setSelection(0);
                touched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logger.log("onNothingSelected()");
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched=true;
            return false;
        }
    }

    public TransparencyAdapter(MainActivity activity, Spinner transparencySpinner) {
        super();
        this.activity = activity;
        context = activity.getApplicationContext();

		TransparencySelectionListener listener = new TransparencySelectionListener();
        transparencySpinner.setOnTouchListener(listener);
        transparencySpinner.setOnItemSelectedListener(listener);

        Logger.log("Update Transparencies List ..");
        loadTransparencies();
    }

    public void loadTransparencies() {
        // A new list each time, so repeated loads never accumulate rows.
        entries = new ArrayList<>();
        MapUtils.INSTANCE.refreshMapDirs(context);
        List<File> files = MapUtils.INSTANCE.listMapFiles(context);
        if (files.size() > 0) {
            boolean includedLocalMaps = false;
            for (File file : files) {
                // Heading and none row are added once, before the first file only, so an empty
                // directory gives an empty list.
                if (!includedLocalMaps) {
                    includedLocalMaps = true;
                    entries.add(new String[]{context.getString(StringIds.transparenciesHeading), "heading", "" });
                    entries.add(new String[]{context.getString(StringIds.noTransparency), "mbtiles", "none"});
                }
                String fileName = file.getName();
                String label = MapUtils.INSTANCE.formatMapLabel(fileName, 25);
                // Files ending in .mbtiles are tagged mbtiles; every other file is tagged
                // sqlitedb.
                if (fileName.endsWith(".mbtiles")) {
                    entries.add(new String[] { label, "mbtiles", fileName });
                } else {
                    entries.add(new String[] { label, "sqlitedb", fileName });
                }
            }
        }
    }

    @Override
    public int		getCount() {
        return entries.size(); 
    }

    // Customize appearance of drop-down map list items
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView spinnerRow = new TextView(context);
        // Bold marks the active choice: the file row whose identifier equals the overlay name, or
        // row 1, the none row, when the name is empty; the none row's identifier is "none", so
        // only the position test can match it.
        if (entries.get(position)[2].equals(MainActivity.accessor.getOverlayFileName()) ||
            (MainActivity.accessor.getOverlayFileName().equals("") && position==1))
            spinnerRow.setTypeface(activity.accessor.getBoldFont());
        spinnerRow.setPadding(16, 8, 16, 8); 
        spinnerRow.setTextSize(18.0f);
        spinnerRow.setGravity(Gravity.CENTER_VERTICAL);
        spinnerRow.setText(entries.get(position)[0]);
        // Headings are found by the kind column here, while isEnabled compares labels.
        if (entries.get(position)[1].equals("heading")) {
            spinnerRow.setTextColor(Color.parseColor("#FFFFFF"));
            spinnerRow.setBackgroundColor(Color.parseColor("#A0A0A0")); // Gray
        }
        else spinnerRow.setTextColor(Color.parseColor("#000000"));
        return spinnerRow;
    }

    @Override
    public Object	getItem(int position) {
        return entries.get(position)[2];
    }

    @Override
    public long	getItemId(int position) {
        return position;
    }

    // Customize appearance of selected map item in closed drop-down
    @Override
    public View	getView(int position, View convertView, ViewGroup parent) {
        Logger.log("getView()");
        TextView spinnerRow = new TextView(context);
        spinnerRow.setGravity(Gravity.CENTER);
        spinnerRow.setTextSize(18.0f);
        spinnerRow.setCompoundDrawablesWithIntrinsicBounds( 0, 0, drawableRes.transparencyIcon, 0 );
        spinnerRow.setCompoundDrawablePadding(0);
        // Translucent white when no overlay is set and another colour when one is active, so the
        // closed spinner shows the overlay state.
        spinnerRow.setBackgroundColor(Color.parseColor(
            MainActivity.accessor.getOverlayFileName().equals("") ?
				"#80FFFFFF" :
				"#D03ACC32"));
        return spinnerRow;
    }

    @Override
    public boolean	isEnabled(int position) {
        // Only the heading row is disabled; the none row stays selectable.
        return !entries.get(position)[0].equals(context.getString(StringIds.transparenciesHeading));
    }
}
