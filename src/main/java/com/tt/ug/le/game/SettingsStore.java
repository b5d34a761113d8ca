/*
 * One in-memory slot for the latest settings; getInstance ignores its Context.
 */
package com.tt.ug.le.game;

import android.content.Context;

/**
 * 内存中最近一次拉取到的 settings
 */
final class SettingsStore {

    private static final SettingsStore sInstance = new SettingsStore();

    volatile String settings;

    static SettingsStore getInstance(Context context) {
        return sInstance;
    }
}
