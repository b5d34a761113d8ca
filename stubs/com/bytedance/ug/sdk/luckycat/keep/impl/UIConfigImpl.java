package com.bytedance.ug.sdk.luckycat.keep.impl;

import com.bytedance.ug.sdk.luckycat.api.depend.ILuckyCatUIConfig;

/**
 * Stand-in for the UI config class that the app embedding the SDK supplies; UIConfigLoader loads it by name.
 */
public class UIConfigImpl implements ILuckyCatUIConfig {
}
