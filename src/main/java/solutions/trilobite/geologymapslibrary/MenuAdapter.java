/*
 * Drives the main menu spinner: buildMenu assembles menu labels that depend on platform version,
 * region and current app state, and the adapter draws them while the closed spinner shows only an
 * icon. A touch-gated listener passes the chosen label to onMenuItemSelected, which compares it
 * against the localized menu strings and opens a web page, the text-to-speech settings, an export,
 * or the subscription screen with a product sku. Row 0 is a version label that acts as heading and
 * resting position. Every intent this class starts carries FLAG_ACTIVITY_NEW_TASK because it is
 * started from the application context.
 */
package solutions.trilobite.geologymapslibrary;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.trail.Country;
import app.trail.MapUtils;
import app.trail.StringIds;
import app.trail.drawableRes;

import logging.Logger;

public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final MainActivity activity;
    /**
     * Menu labels in display order; buildMenu replaces the whole list.
     */
    private ArrayList<String> items;
    /**
     * Text of the first row, kept so getDropDownView can style that row as a heading.
     */
    private String versionLabel;

    /**
     * Only a selection that follows a touch is acted on, so programmatic selections, including the
     * reset to row 0, do nothing; position 0, the version label, is ignored.
     */
    public class MenuSelectionListener implements android.widget.AdapterView.OnItemSelectedListener,View.OnTouchListener {
        private boolean touched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (touched) {
                String value = parent.getItemAtPosition(position).toString();
                if (position == 0) {
                    return;
                }
                onMenuItemSelected(value);
                // Snapping back to row 0 lets the same item be chosen again later.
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
            // Returning false leaves the touch for the spinner to handle normally.
            return false;
        }
    }

    public MenuAdapter(MainActivity activity, Spinner menuSpinner) {
        super();
        this.activity = activity;
        context = activity.getApplicationContext();

        MenuSelectionListener listener = new MenuSelectionListener();
        menuSpinner.setOnTouchListener(listener);
        menuSpinner.setOnItemSelectedListener(listener);

        buildMenu();
    }

    /**
     * Reachable only on API 21 and later, since buildMenu adds its item only there.
     */
    @TargetApi(21)
    private void openTtsSettings() {
        Intent intent = new Intent();
        // Opened by action string; the new-task flag is needed because the context is the
        // application context.
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Records on the shared accessor that the text-to-speech settings screen was opened.
        MainActivity.accessor.setTtsSettingsOpened(true);
    }

    /**
     * With write permission already granted it calls openPdf at once; otherwise it stores the
     * destination on the activity and asks for the permission, tagging the request with the
     * activity's export request code so the result can be matched to this export.
     */
    private void exportToStorage() {
        String destinationFile = context.getString(StringIds.exportFileName);
        int writeAccess = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeAccess == PackageManager.PERMISSION_GRANTED) {
            MapUtils.INSTANCE.openPdf(destinationFile, context, this.activity);
        }
        else {
            activity.setPendingExportPath(destinationFile);
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    MainActivity.accessor.getExportRequestCode());
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, as a new task since the context is not an
     * activity.
     */
    public void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    public void onMenuItemSelected(String value) {
        // Items needing the network are checked first: when offline a toast is shown and nothing
        // else runs. History is in this group, so it is blocked offline too even though it takes
        // no action later.
        if (value.equals(context.getString(StringIds.menuOnlineDocument)) ||
            value.equals(context.getString(StringIds.menuOnlineOption)) ||
            value.equals(context.getString(StringIds.menuExtraFeatures)) ||
            value.equals(context.getString(StringIds.menuWebsite)) ||
            value.equals(context.getString(StringIds.menuHistory)) ||
            value.equals(context.getString(StringIds.menuContact)) ||
            value.equals(context.getString(StringIds.menuPrivacy))) {
            if (!MapUtils.INSTANCE.isOnline(context)) {
                Toast.makeText(context, "Sorry, it seems you are not connected to the internet.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The website, extra features, contact and privacy pages share one base URL from an app
        // string; the last three append a path segment to it.
        if (value.equals(context.getString(StringIds.menuOnlineDocument))) {
            String url = "https://docs.example/document/d/app-guide";
            openUrl(url);
        }
        else if (value.equals(context.getString(StringIds.menuWebsite))) {
            String url = MapUtils.INSTANCE.getAppString(context, "url_trilobitemaps");
            openUrl(url);
        }
        else if (value.equals(context.getString(StringIds.menuExtraFeatures))) {
            String url = MapUtils.INSTANCE.getAppString(context, "url_trilobitemaps")  + "extra-features/";
            openUrl(url);
        }
        else if (value.equals(context.getString(StringIds.menuContact))) {
            String url = MapUtils.INSTANCE.getAppString(context, "url_trilobitemaps")  + "contact/";
            openUrl(url);
        }
        else if (value.equals(context.getString(StringIds.menuPrivacy))) {
            String url = MapUtils.INSTANCE.getAppString(context, "url_trilobitemaps")  + "privacy/";
            openUrl(url);
        }
        // History and both target-line toggles end here with no action from this adapter.
        if (value.equals(context.getString(StringIds.menuHistory))) {
            return;
        }
        if (value.equals(context.getString(StringIds.menuShowTargetLine)) ||
            value.equals(context.getString(StringIds.menuHideTargetLine))) {
            return;
        }
        // From here the checks are independent ifs, each running its action when the label
        // matches.
        if (value.equals(context.getString(StringIds.menuTtsSettings))) {
            openTtsSettings();
        }
        if (value.equals(context.getString(StringIds.menuExport))) {
            exportToStorage();
        }
        if (value.equals(context.getString(StringIds.menuManageSubscriptions))) {
            String url = "https://play.google.com/store/account/subscriptions";
            openUrl(url);
        }

        // Subscribe picks its product by region: Australia gets the AusGeo sku, and every other
        // region, Canada included, gets the Canadian sku.
        if (value.equals(context.getString(StringIds.menuSubscribe))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            if (activity.accessor.getRegion() == Country.australia) {
                intent.putExtra(
                        "sku",
                        SubscrSimpleActivity.Companion.getAusGeoSku());
            }
            else {
                intent.putExtra(
                        "sku",
                        SubscrSimpleActivity.Companion.getCanadianAppSku());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Each region-specific item opens the same subscription screen with its own sku extra.
        if (value.equals(context.getString(StringIds.menuGoldNsw))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sku", SubscrSimpleActivity.Companion.getGoldNswSku());
            context.startActivity(intent);
        }
        if (value.equals(context.getString(StringIds.menuGoldQld))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sku", SubscrSimpleActivity.Companion.getGoldQldSku());
            context.startActivity(intent);
        }
        if (value.equals(context.getString(StringIds.menuAusGeo))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sku", SubscrSimpleActivity.Companion.getAusGeoSku());
            context.startActivity(intent);
        }
        if (value.equals(context.getString(StringIds.menuMonthly))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sku", SubscrSimpleActivity.Companion.getIntroPromoSku());
            context.startActivity(intent);
        }
        if (value.equals(context.getString(StringIds.menuCanadianApp))) {
            Intent intent = new Intent(context, SubscrSimpleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sku", SubscrSimpleActivity.Companion.getCanadianAppSku());
            context.startActivity(intent);
        }
    }

    /**
     * Rebuilds the list from scratch, so calling it again after a state change, such as a target
     * line being set, changes which toggle label appears.
     */
    public void buildMenu() {
        this.items = new ArrayList<>();
        PackageManager manager = context.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails the menu still builds, showing "out-dated" as the
            // version.
            version = "out-dated";
        }
        versionLabel = "Menu (App ver. " + version + ")";
        // Must stay first: the listener treats position 0 as a heading and never acts on it.
        items.add(versionLabel);
        items.add(context.getString(StringIds.menuWebsite));
        items.add(context.getString(StringIds.menuExtraFeatures));
        // Matches the @TargetApi(21) guard on openTtsSettings.
        if (Build.VERSION.SDK_INT >= 21) items.add(context.getString(StringIds.menuTtsSettings));
        if (activity.accessor.getRegion() == Country.australia) items.add(context.getString(StringIds.menuExport));
        // Offers hide when a target line exists and show otherwise.
        if (MainActivity.accessor.getTargetLine() != null)
            items.add(context.getString(StringIds.menuHideTargetLine));
        else
            items.add(context.getString(StringIds.menuShowTargetLine));
        // History appears only when the keepHistory flag is on and the region is Australia.
        if (LeakCanaryApp.keepHistory && activity.accessor.getRegion() == Country.australia)
            items.add(context.getString(StringIds.menuHistory));
        items.add(context.getString(StringIds.menuManageSubscriptions));
        items.add(context.getString(StringIds.menuSubscribe));
        // Australia gets four extra subscription items, Canada one, and other regions none.
        if (activity.accessor.getRegion() == Country.australia) {
            items.add(context.getString(StringIds.menuGoldQld));
            items.add(context.getString(StringIds.menuAusGeo));
            items.add(context.getString(StringIds.menuMonthly));
            items.add(context.getString(StringIds.menuGoldNsw));
        }
        else if (activity.accessor.getRegion() == Country.canada) {
            items.add(context.getString(StringIds.menuCanadianApp));
        }
    }

    @Override
    public int		getCount() {
        return items.size(); 
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView spinnerRow = new TextView(context);
        spinnerRow.setPadding(16, 8, 16, 8); 
        spinnerRow.setTextSize(18.0f);
        spinnerRow.setGravity(Gravity.CENTER_VERTICAL);
        // The version row is drawn white on gray like a heading; it stays enabled because
        // isEnabled is not overridden, and only the listener's position check ignores it.
        if (items.get(position).equals(versionLabel)) {
            spinnerRow.setTextColor(Color.parseColor("#FFFFFF"));
            spinnerRow.setBackgroundColor(Color.parseColor("#A0A0A0")); // Gray
        }
        else spinnerRow.setTextColor(Color.parseColor("#000000"));
        spinnerRow.setText(items.get(position)); 
        return spinnerRow;
    }

    @Override
    public Object	getItem(int position) {
        return items.get(position);
    }

    @Override
    public long	getItemId(int position) {
        return position;
    }

    @Override
    public View	getView(int position, View convertView, ViewGroup parent) {
        // The closed menu shows only the icon, with no text, whatever position is selected.
        TextView spinnerRow = new TextView(context);
        spinnerRow.setGravity(Gravity.CENTER);
        spinnerRow.setTextSize(18.0f);
        spinnerRow.setCompoundDrawablesWithIntrinsicBounds( 0, 0, drawableRes.menuIcon, 0 );
        spinnerRow.setBackgroundColor(Color.parseColor("#80FFFFFF"));
        return spinnerRow;
    }
}
