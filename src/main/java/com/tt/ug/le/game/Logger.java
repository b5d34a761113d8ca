/*
 * Wraps android.util.Log; String.valueOf logs a null message as the text "null".
 */
package com.tt.ug.le.game;

import android.util.Log;

final class Logger {

    private final static String TAG = "LuckyCat";

    static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
