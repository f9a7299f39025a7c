/*
 * Reports whether the device runs API level 24 or later.
 */
package core.font;

import android.os.Build;

/**
 * TypefaceCompat implementation from API 24.
 */
class TypefaceCompatApi24 extends TypefaceCompatBase {

    static boolean isUsable() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
