/*
 * Loads the UI config implementation by reflection on first request and caches it; after one
 * failed load, later calls return null without trying again.
 */
package com.tt.ug.le.game;

import com.bytedance.ug.sdk.luckycat.api.depend.ILuckyCatUIConfig;

public final class UIConfigLoader {

    private static boolean enabled = true;
    private static ILuckyCatUIConfig uiConfig = null;

    public static ILuckyCatUIConfig getUIConfig() {
        if (!enabled) {
            return null;
        }

        if (uiConfig != null) {
            return uiConfig;
        }

        try {
            Class cls = Class.forName("com.bytedance.ug.sdk.luckycat.keep.impl.UIConfigImpl");
            uiConfig = (ILuckyCatUIConfig) cls.newInstance();
        } catch (Throwable t) {
            enabled = false;
        }

        return uiConfig;
    }

}
