/*
 * Sends warnings and errors to the Android log under one tag.
 */
package me.mivador.video.polymerization.sys;

import android.util.Log;

public class Logger {
    private static final String TAG = "polymerization";

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * Logs the message, or the text null when there is none, together with the stack trace.
     */
    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
