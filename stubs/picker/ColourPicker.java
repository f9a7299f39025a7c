// Stand-in for a colour-grid dialog library that no registry serves: a small dialog that shows
// the given colours in the given number of columns and reports the one tapped.
package picker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

public class ColourPicker {
    public interface OnColourSelectedListener {
        void onColourSelected(int position, int colour);
        void onDismiss();
    }

    private final Context context;
    private List<String> colours = new ArrayList<>();
    private int columns = 5;
    private OnColourSelectedListener listener;

    public ColourPicker(Context context) {
        this.context = context;
    }

    public ColourPicker setColours(List<String> colours) { this.colours = colours; return this; }
    public ColourPicker setColumns(int columns) { this.columns = columns; return this; }
    public ColourPicker setOnColourSelectedListener(OnColourSelectedListener listener) { this.listener = listener; return this; }

    public void show() {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colours.size(); i++) {
            final int position = i;
            final int colour = Color.parseColor(colours.get(i));
            View swatch = new View(context);
            swatch.setBackgroundColor(colour);
            swatch.setLayoutParams(new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
            swatch.setOnClickListener(v -> {
                if (listener != null) listener.onColourSelected(position, colour);
                dialog.dismiss();
            });
            grid.addView(swatch);
        }
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismiss();
        });
        dialog.show();
    }
}
