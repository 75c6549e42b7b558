package com.alibaba.wukong.idl.setting.client;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.laiwang.idl.client.BaseRequestHandler;

/**
 * Settings on the server, under "/r/SettingService/&lt;method&gt;".
 */
public interface SettingService {

    /** Stores the setting; the answer carries the version the server gave it. */
    void updateCloudSetting(CloudSettingModel model, BaseRequestHandler<CloudSettingModel> handler);
}
