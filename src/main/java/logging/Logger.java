/*
 * Sends debug, info and error messages to the Android log under one fixed tag. Messages are
 * formatted only when arguments are given.
 */
package logging;

import android.util.Log;

/**
 * Static logging helpers; with arguments the message is a String.format pattern.
 */
public final class Logger {
    private static final String TAG = "GeologyMaps";

    private Logger() {}

    /**
     * With no arguments the message is logged as it stands, so a literal percent sign is safe
     * there; with arguments, for example ("%d maps", 3), the result is "3 maps".
     */
    private static String text(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    /**
     * log and debug both write at debug level.
     */
    public static void log(String message, Object... args) {
        Log.d(TAG, text(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, text(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, text(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, text(message, args));
    }
}
