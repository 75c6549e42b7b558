package com.alibaba.wukong.settings;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * The signed-in user's settings: written to the server, read from the device, watched by
 * listeners.
 */
public interface CloudSettingService {

    /** The SDK's built-in settings. */
    enum WKSettingType {
        LOCALE, XPN
    }

    void updateString(String module, String key, String value, CloudSetting.EffectScopeType effectScope, Callback<CloudSetting> callback);

    void getString(String module, String key, Callback<String> callback);

    void getSettings(String[] modules, String[] keys, Callback<List<CloudSetting>> callback);

    void updateWKSetting(WKSettingType settingType, String value, Callback<Void> callback);

    void getWKSetting(WKSettingType settingType, Callback<String> callback);

    void addCloudSettingListener(CloudSettingListener listener);

    void removeCloudSettingListener(CloudSettingListener listener);
}
