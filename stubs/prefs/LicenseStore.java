// Stand-in for a password-taking secure preferences library that no registry serves. It keeps
// its values in one plain SharedPreferences file, whatever password a caller gives.
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class LicenseStore {
    private final SharedPreferences prefs;

    public LicenseStore(Context context, String password) {
        prefs = context.getSharedPreferences("license_store", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    public String getString(String key, String defValue) { return prefs.getString(key, defValue); }

    public PreferenceEditor edit() {
        return new PreferenceEditor(prefs.edit());
    }

    /** Writes at once while auto-commit is on (the default), else on apply(). */
    public static class PreferenceEditor {
        private final SharedPreferences.Editor editor;
        private boolean autoCommit = true;

        PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }

        public PreferenceEditor putInt(String key, int value) { editor.putInt(key, value); return done(); }
        public PreferenceEditor putLong(String key, long value) { editor.putLong(key, value); return done(); }
        public PreferenceEditor putBoolean(String key, boolean value) { editor.putBoolean(key, value); return done(); }
        public PreferenceEditor putString(String key, String value) { editor.putString(key, value); return done(); }

        public void apply() { editor.apply(); }

        private PreferenceEditor done() {
            if (autoCommit) editor.apply();
            return this;
        }
    }
}
