/*
 * Writes to the Android log under one tag; error logs "null" as the text for a throwable without a
 * message.
 */
package app.feeditem.util;

import android.util.Log;

/**
 * The app's log: errors with their stack trace, and debug lines.
 */
public class Logger {
    public static final String TAG = "HorseRacingNews";

    public static void error(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
