/*
 * Sends a cloud setting change to the server through the settings RPC service; the handler built
 * on the caller's callback turns the reply model into a CloudSettingImpl with convertDo. Callers
 * share the one instance from getInstance.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.setting.client.SettingService;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.im.base.RPCRequestHandler;
import com.laiwang.idl.client.ServiceFactory;

/**
 * The settings RPCs.
 */
public class CloudSettingRpc {

    private static final CloudSettingRpc sInstance = new CloudSettingRpc();

    public static CloudSettingRpc getInstance() {
        return sInstance;
    }

    public void updateCloudSetting(CloudSettingModel model, Callback<CloudSettingImpl> callback) {
        ServiceFactory.get(SettingService.class).updateCloudSetting(model,
                new RPCRequestHandler<CloudSettingModel, CloudSettingImpl>(callback) {
                    @Override
                    public CloudSettingImpl convertDo(CloudSettingModel rpcDo) {
                        // A null reply model stays null instead of reaching fromModel.
                        return rpcDo == null ? null : CloudSettingImpl.fromModel(rpcDo);
                    }
                });
    }
}
