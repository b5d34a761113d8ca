/*
 * Reports either that every requested permission was granted, or the first denied one.
 */
package com.bytedance.ug.sdk.luckycat.api.callback;

/**
 * 权限申请结果
 */
public interface IPermissionsResultCallback {

    void onGranted();

    /**
     * @param permission 第一个被拒绝的权限
     */
    void onDenied(String permission);
}
