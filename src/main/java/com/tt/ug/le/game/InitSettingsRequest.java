/*
 * A Runnable that downloads the init settings and reports to its Callback on whichever thread runs
 * it. The address comes from the host's extra config key "init_settings_url" when present, else
 * the built-in one. A body counts as success only after a 200 response that parses as a JSON
 * object; any other status, a thrown error or a non-object body ends in onFailure.
 */
package com.tt.ug.le.game;

import android.support.annotation.NonNull;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 拉取初始化 settings，地址可由宿主扩展配置 "init_settings_url" 覆盖
 */
final class InitSettingsRequest implements Runnable {

    private final static String TAG = "InitSettingsRequest";

    private final static String INIT_SETTINGS_URL = "https://sdk.example/luckycat/init_settings";

    interface Callback {
        void onSuccess(@NonNull String settings);

        void onFailure();
    }

    private final Callback callback;

    InitSettingsRequest(@NonNull Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String settings = request();
        if (settings != null) {
            callback.onSuccess(settings);
        } else {
            callback.onFailure();
        }
    }

    // 服务端返回 200 且为 JSON 对象时返回内容，否则返回 null
    private String request() {
        HttpURLConnection connection = null;
        try {
            ConfigManager configManager = ConfigManager.InstanceHolder.getInstance();
            // A null config or a null extra config both fall back to the built-in address.
            JSONObject extraConfig = configManager.config != null ? configManager.config.getExtraConfig() : null;
            String url = extraConfig != null ? extraConfig.optString("init_settings_url", INIT_SETTINGS_URL) : INIT_SETTINGS_URL;
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails without the body being read. Connection errors throw
            // here and are caught below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            // The body is decoded as UTF-8 whatever the response headers say.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            String settings = body.toString();
            // Parsed only to check that the body is a JSON object; an array such as ["x"] throws
            // JSONException and the request fails. The parsed object is discarded.
            new JSONObject(settings);
            return settings;
        } catch (Throwable t) {
            // Catches every Throwable, so run always reaches one of the two callbacks.
            Logger.error(TAG, t.getMessage());
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
