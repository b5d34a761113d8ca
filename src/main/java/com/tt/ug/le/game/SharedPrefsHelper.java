/*
 * Reads and writes the SDK's private preferences file through the application context that
 * ConfigManager.init stored. prefs() looks the file up on every call, so each method needs init to
 * have run first; before that, appContext is null and the call throws NullPointerException.
 */
package com.tt.ug.le.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自己的 SharedPreferences
 */
final class SharedPrefsHelper {

    final static String PREFS_NAME = "luckycat_sdk";

    private static final SharedPrefsHelper sInstance = new SharedPrefsHelper();

    static SharedPrefsHelper getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        return ConfigManager.InstanceHolder.getInstance().appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    void putString(String key, String value) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }
}
