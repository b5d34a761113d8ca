package com.bytedance.ug.sdk.luckycat.api.depend;

/**
 * 宿主提供的 UI 配置，由 UIConfigLoader 按类名加载
 */
public interface ILuckyCatUIConfig {
}
