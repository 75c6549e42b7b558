package com.alibaba.wukong.settings;

import java.util.List;

/**
 * Told, on the UI thread, of the settings a local update or a push changed.
 */
public interface CloudSettingListener {

    void onChanged(List<CloudSetting> settings);
}
