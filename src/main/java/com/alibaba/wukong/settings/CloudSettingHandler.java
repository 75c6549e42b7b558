/*
 * Receives pushed cloud settings on the "setting" topic, converts each model to a
 * CloudSettingImpl, merges them into CloudSettingPref and acknowledges the push. Conversion and
 * merging run on the shared executor, while the trace is opened on the receiving thread and ended
 * once the work has been handed to the executor.
 */
package com.alibaba.wukong.settings;

import android.util.Log;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.analytics.WKTrace;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

public class CloudSettingHandler extends ReceiverMessageHandler<CloudSettingPushModel> {

    private static final String TAG = "CloudSettingHandler";

    private static final String CLOUD_SETTING_TOPIC = "setting";

    public CloudSettingHandler() {
        super(CLOUD_SETTING_TOPIC, CloudSettingPushModel.class);
    }

    @Override
    public void onReceived(final CloudSettingPushModel t, final AckCallback ack) {
        Log.v(TAG, "receive CloudSettingPushModel");
        // With nothing to merge, it returns before any trace or ack.
        if (t == null || t.cloudSettings == null) {
            return;
        }
        WKTrace ctx = null;
        try {
            ctx = TraceUtils.startTrace("[TAG] push setting", "base");
            final CloudSettingPref cloudSettingPref = CloudSettingPref.getInstance();
            final long currentVer = cloudSettingPref.getVersion();
            final long latestVer = Utils.longValue(t.latestVersion);
            // Only the version pair and the push message id are traced here; the settings
            // themselves are applied later on the executor.
            ctx.bridgeTo("[Push] receive setting ver=" + latestVer + " current=" + currentVer, ack != null ? ack.getMid() : "");

            Log.v(TAG, "setting version=" + latestVer);
            WKManager.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final List<CloudSettingModel> cloudSettingModels = t.cloudSettings;
                    final ArrayList<CloudSetting> list = new ArrayList<CloudSetting>();
                    for (CloudSettingModel model : cloudSettingModels) {
                        final CloudSettingImpl object = CloudSettingImpl.fromModel(model);
                        list.add(object);
                    }
                    // The stored version moves only when bulkMerge returns true: a push with
                    // version 12 leaves a stored 10 in place if the merge returns false. The push
                    // is acknowledged as success either way.
                    if (cloudSettingPref.bulkMerge(list)) {
                        cloudSettingPref.updateVersion(latestVer);
                    }
                    AckUtils.ackSuccess(ack);
                }
            });
        } finally {
            TraceUtils.endTrace(ctx);
        }
    }
}
