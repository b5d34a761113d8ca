/*
 * Keeps the latest init settings JSON in memory and in shared preferences, refreshes it from the
 * network through InitSettingsRequest, and reads typed values out of it. The constructor loads the
 * stored copy, so values can be read before any fetch. A successful fetch replaces both copies,
 * notifies ConfigManager's listener and updates SettingsStore. Every typed read goes through
 * getString, which expects each key to map to an object holding a value string.
 */
package com.tt.ug.le.game;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缓存并读取初始化 settings 数据
 */
public final class InitSettingsManager {

    /**
     * 保存线上返回的settings字符串
     */
    volatile String cachedSettings = null;

    private InitSettingsManager() {
        // When nothing is stored, the empty result cannot be parsed as JSON, so every read returns
        // its default until a fetch succeeds.
        cachedSettings = SharedPrefsHelper.getInstance().getString("init_settings", "");
    }

    public static InitSettingsManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Fetching stays on unless the extra config sets enable_init_settings to false; a missing
     * config or key leaves it on. The request runs on ThreadExecutor, so this method returns at
     * once.
     */
    public final void fetchInitSettings() {
        ConfigManager configManager = ConfigManager.InstanceHolder.getInstance();
        boolean enableInitSettings = true;
        if (configManager.config != null) {
            JSONObject extraConfig = configManager.config.getExtraConfig();
            if (extraConfig != null) {
                enableInitSettings = extraConfig.optBoolean("enable_init_settings", true);
            }
        }
        if (!enableInitSettings) {
            return;
        }
        InitSettingsRequest worker = new InitSettingsRequest(new InitSettingsRequest.Callback() {
            @Override
            public void onSuccess(@NonNull String settings) {
                // The volatile field makes this write visible to threads that read settings later.
                // On failure the cached copy is left unchanged.
                cachedSettings = settings;
                SharedPrefsHelper.getInstance().putString("init_settings", settings);
                ConfigManager configManager = ConfigManager.InstanceHolder.getInstance();
                if (configManager.settingUpdateListener != null) {
                    configManager.settingUpdateListener.onSettingUpdate(settings);
                }
                SettingsStore.getInstance(ConfigManager.InstanceHolder.getInstance().appContext).settings = settings;
            }

            @Override
            public void onFailure() {
                Logger.error("polaris", "update settings failed");
            }
        });
        ThreadExecutor.execute(worker);
    }

    /**
     * The stored value string is itself parsed as JSON. For example,
     * {"inv_code_patterns":{"value":"[\"a\",\"b\"]"}} gives an array holding a and b.
     */
    private JSONArray getJsonArray(final String key) {
        try {
            String value = getString(key, "");
            if (TextUtils.isEmpty(value)) return null;
            return new JSONArray(value);
        } catch (Throwable t) {
            return null;
        }
    }

    private long getLong(final String key, final long defaultValue) {
        try {
            String value = getString(key, "");
            if (TextUtils.isEmpty(value)) return defaultValue;
            // Non-numeric or out-of-range text throws and falls back to the default.
            return Long.valueOf(value);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    private int getInt(final String key, final int defaultValue) {
        try {
            String value = getString(key, "");
            if (TextUtils.isEmpty(value)) return defaultValue;
            return Integer.valueOf(value);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    // 尝试读取缓存的配置，缓存为空时返回默认值
    private String getString(final String key, final String defaultValue) {
        try {
            if (TextUtils.isEmpty(key)) return defaultValue;
            // Parses cachedSettings on every call; null, empty or malformed text throws and
            // returns the default. A key whose entry is not an object also returns the default.
            JSONObject obj = new JSONObject(cachedSettings);
            if (!obj.has(key)) return defaultValue;
            JSONObject child = obj.optJSONObject(key);
            if (child == null) return defaultValue;
            return child.optString("value", defaultValue);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    private static final class InstanceHolder {
        private static InitSettingsManager sInstance = new InitSettingsManager();

        public static InitSettingsManager getInstance() {
            return InstanceHolder.sInstance;
        }
    }


    // 是否试着弹过大红包

    public static boolean hadTriedShowBigRedPacket() {
        // These flags are read straight from shared preferences, not from the cached settings.
        return SharedPrefsHelper.getInstance().getBoolean("key_had_try_show_big_red_packet", false);
    }

    public static boolean hadUploadedInviteCode() {
        return SharedPrefsHelper.getInstance().getBoolean("key_had_upload_invite_code", false);
    }

    public static final String INV_CODE_PATTERNS = "inv_code_patterns";

    /**
     * Keeps only non-empty strings, in array order. A failure returns whatever was collected so
     * far, and the result is never null.
     */
    public final List<String> getInviteCodePatterns() {
        List<String> result = new ArrayList<String>();
        try {
            JSONArray array = getJsonArray(INV_CODE_PATTERNS);
            if (array == null || array.length() == 0) {
                return result;
            }

            for (int i = 0; i < array.length(); i++) {
                try {
                    String pattern = array.optString(i);
                    if (!TextUtils.isEmpty(pattern)) {
                        result.add(pattern);
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }

        return result;
    }

    public static String getCachedInviteCode() {
        return SharedPrefsHelper.getInstance().getString("key_invite_code_cache", "");
    }

    public static long getNextProfitRemindTime() {
        return SharedPrefsHelper.getInstance().getLong("key_next_profit_remind_time", 0);
    }

}
