/*
 * Static helpers that send debug, info and error messages to the Android log under one fixed tag;
 * the varargs form builds its text with String.format first.
 */
package logging;

import android.util.Log;

/**
 * Writes messages to the Android log under one tag.
 */
public class AppLogger {
    private static final String TAG = "CallsBox";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
