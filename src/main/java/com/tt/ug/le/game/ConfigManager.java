/*
 * Keeps the SDK's process-wide state in a single instance made by InstanceHolder. init stores the
 * application context, host config and settings listener in volatile fields that other classes
 * read directly, so init has to run first. The class also asks for runtime permissions through a
 * fragment with no UI: the fragment is added to the activity, requests in onCreate, removes itself
 * when the answer comes, and reports to the callback.
 */
package com.tt.ug.le.game;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import com.bytedance.ug.sdk.luckycat.api.callback.IPermissionsResultCallback;

/**
 * SDK 入口，持有宿主的 Context、配置和 settings 监听
 */
public final class ConfigManager {

    private final static String PERMISSION_FRAGMENT_TAG = "luckycat_permission";

    public interface Config {
        /**
         * 宿主的扩展配置，可为 null
         */
        @Nullable
        JSONObject getExtraConfig();
    }

    public interface SettingUpdateListener {
        void onSettingUpdate(String settings);
    }

    /**
     * Volatile so values written by init are seen by code on background threads, such as
     * InitSettingsRequest.
     */
    volatile Config config;
    volatile SettingUpdateListener settingUpdateListener;
    volatile Context appContext;

    private ConfigManager() {
    }

    /**
     * 宿主初始化 SDK，其余接口都在此之后调用
     */
    public static void init(@NonNull Context context, @Nullable Config config, @Nullable SettingUpdateListener listener) {
        ConfigManager configManager = InstanceHolder.getInstance();
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        configManager.appContext = context.getApplicationContext();
        configManager.config = config;
        configManager.settingUpdateListener = listener;
    }

    /**
     * Stops at the first permission not granted. An empty array gives true.
     */
    boolean hasPermissions(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过无界面的 Fragment 向系统申请权限，结果直接回调，宿主 Activity 无需转发
     */
    void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, @NonNull IPermissionsResultCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        // Set as plain fields, not fragment arguments, so they live only as long as this instance.
        fragment.permissions = permissions;
        fragment.callback = callback;
        // Activity 重建（如旋转）时保留同一实例，请求和回调不丢
        fragment.setRetainInstance(true);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where commit would throw.
        activity.getFragmentManager().beginTransaction().add(fragment, PERMISSION_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public static final class PermissionFragment extends Fragment {
        String[] permissions;
        IPermissionsResultCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment the system rebuilds from saved state comes through the no-arg
            // constructor, so its fields are null.
            if (permissions == null) {
                // 进程被回收后由系统重建，原请求和回调都已不在
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Request code 1 is fixed; the result handler does not check it.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            // Removed before the callback runs, so the callback fires even if removing takes
            // effect later.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Goes in request order. A grantResults array shorter than the request counts as a
            // denial: with {WRITE, READ} and results {GRANTED}, READ is reported. If nothing was
            // requested, onGranted runs.
            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    callback.onDenied(permissions[i]);
                    return;
                }
            }
            callback.onGranted();
        }
    }

    /**
     * The instance is created when this holder class is first loaded.
     */
    static final class InstanceHolder {
        private static ConfigManager sInstance = new ConfigManager();

        static ConfigManager getInstance() {
            return InstanceHolder.sInstance;
        }
    }
}
