/*
 * Supplies the rows of the spinner that picks which map to open: a fixed group of internet maps,
 * then, when any map files exist, a heading and one row per local file. Each row is an array of
 * display label, kind and identifier, and getItem hands the identifier to the touch-gated
 * listener, which passes it to the activity's openMapFile. The constructor builds the fixed rows
 * and then calls refresh, which rebuilds only the local part, so refresh can run repeatedly
 * without duplicating the internet rows. Heading rows are disabled and drawn gray, and the closed
 * spinner shows the activity's current map rather than the selected row.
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

public class MapSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final MainActivity activity;
    /**
     * Each element is {label, kind, identifier}; kind is "heading", "internet", "mbtiles" or
     * "sqlitedb", and headings carry an empty identifier.
     */
    private ArrayList<String[]> entries;
    /**
     * Index of the last fixed internet entry. Indices 0 through lastFixedIndex survive refresh.
     */
    private int lastFixedIndex;

    /**
     * Acts only on selections that follow a touch, so selections made in code, such as the reset
     * to position 0 below, never open a map.
     */
    private class MapSelectionListener implements android.widget.AdapterView.OnItemSelectedListener, View.OnTouchListener {
        private boolean touched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (touched) {
                String value = parent.getItemAtPosition(position).toString();
                // Position 0 is the internet heading, where the spinner rests between picks.
                if (position == 0) {
                    return;
                }
                activity.openMapFile(value);
                // Returning to the heading keeps the closed spinner parked on row 0, so choosing
                // any map, even the one just opened, is a new selection next time.
                parent.setSelection(0);
                touched = false;
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logger.log("onNothingSelected()");
        }

        @Override
        public boolean onTouch (View v, MotionEvent event) {
            touched = true;
            // Returning false lets the spinner still handle the touch and open its drop-down.
            return false;
        }
    }

    public MapSpinnerAdapter(MainActivity activity, Spinner mapSpinner ) {
        super();
        this.activity = activity;
        context = activity.getApplicationContext();

        MapSelectionListener listener = new MapSelectionListener();
        mapSpinner.setOnTouchListener(listener);
        mapSpinner.setOnItemSelectedListener(listener);

        entries = new ArrayList<>();
        // Always include internet maps as first items in list
        entries.add(new String[] { context.getString(StringIds.internetMapsHeading), "heading", "" });
        entries.add(new String[] { context.getString(StringIds.firstInternetMap), "internet", context.getString(StringIds.firstInternetMap) });
        entries.add(new String[] { context.getString(StringIds.secondInternetMap), "internet", context.getString(StringIds.secondInternetMap) });
        entries.add(new String[] { context.getString(StringIds.thirdInternetMap), "internet", context.getString(StringIds.thirdInternetMap) });
        // Rows 0 to 3 are the heading plus three internet maps; refresh keeps these and discards
        // everything after them.
        lastFixedIndex = 3;

        Logger.log("Update MBTiles List ..");
        refresh();
    }

    /**
     * Linear search on the identifier column, returning the first match or -1. An empty string
     * matches row 0, because headings store an empty identifier.
     */
    public int indexOfPath(String forMapId) {
        if (forMapId == null) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (forMapId.equals(entries.get(i)[2])) {
                return i;
            }
        }
        return -1;
    }

    public void refresh() {
        // Remove all entries after the fixed internet entries
        for (int ei = (entries.size() - 1); ei > lastFixedIndex; ei--) {
            entries.remove(ei);
        }
        MapUtils.INSTANCE.refreshMapDirs(context);
        List<File> files = MapUtils.INSTANCE.listMapFiles(context);
        if (files.size() > 0) {
            // Ensures the local heading is added once, just before the first file, so no heading
            // appears when the listing is empty.
            boolean includedLocalMaps = false;
            for (File file : files) {
                if (!includedLocalMaps) {
                    entries.add(new String[]{context.getString(StringIds.localMapsHeading), "heading", "" });
                    includedLocalMaps = true;
                }
                String fileName = file.getName();
                String label = MapUtils.INSTANCE.formatMapLabel(fileName, 25);
                // Files ending in .mbtiles are tagged mbtiles; every other listed file is tagged
                // sqlitedb.
                if (fileName.endsWith(".mbtiles")) entries.add(new String[]{label, "mbtiles", fileName });
                else entries.add(new String[]{label, "sqlitedb", fileName });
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
        // Builds a fresh row on every call, ignoring convertView; the row whose identifier equals
        // the current map file name is drawn bold.
        TextView spinnerRow = new TextView(context);
        if (entries.get(position)[2].equals(MainActivity.accessor.getMapFileName()))
            spinnerRow.setTypeface(activity.accessor.getBoldFont());
        spinnerRow.setPadding(16, 8, 16, 8); 
        spinnerRow.setTextSize(18.0f);
        spinnerRow.setGravity(Gravity.CENTER_VERTICAL);
        spinnerRow.setText(entries.get(position)[0]);
        // Headings are recognised by comparing labels with the two heading strings, not by the
        // kind column.
        if (!entries.get(position)[0].equals(context.getString(StringIds.localMapsHeading)) &&
            !entries.get(position)[0].equals(context.getString(StringIds.internetMapsHeading))) spinnerRow.setTextColor(Color.parseColor("#000000"));
        else {
            spinnerRow.setTextColor(Color.parseColor("#FFFFFF"));
            spinnerRow.setBackgroundColor(Color.parseColor("#A0A0A0")); // Gray
        }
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
        TextView spinnerRow = new TextView(context);
        spinnerRow.setGravity(Gravity.CENTER);
        spinnerRow.setPadding(16, 8, 8, 8); 
        spinnerRow.setCompoundDrawablesWithIntrinsicBounds( 0, 0, drawableRes.mapIcon, 0 );
        // Ignores position and shows the current map: names containing a dot go through
        // formatMapLabel with a limit of 25, names without one are shown unchanged, and null or
        // empty gives a blank label.
        String mapFile = MainActivity.accessor.getMapFileName();
        String uiLabel;
        if (mapFile == null || mapFile.equals(""))
            uiLabel = "";
        else if (mapFile.contains(".")) uiLabel = MapUtils.INSTANCE.formatMapLabel(mapFile, 25);
        else uiLabel = mapFile;
        spinnerRow.setText(uiLabel);
        spinnerRow.setTextColor(Color.parseColor("#000000"));
        spinnerRow.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
        spinnerRow.setTypeface(MainActivity.accessor.getRegularFont());
        return spinnerRow;
    }

    @Override
    public boolean	isEnabled(int position) {
        // Disables both heading rows, matched by label, so they cannot be picked.
        return !entries.get(position)[0].equals(context.getString(StringIds.localMapsHeading)) &&
               !entries.get(position)[0].equals(context.getString(StringIds.internetMapsHeading));
    }
}
