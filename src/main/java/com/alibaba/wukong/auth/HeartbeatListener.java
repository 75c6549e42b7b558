package com.alibaba.wukong.auth;

/**
 * Notes when the default channel last heard from the configuration server (any answer), in the
 * common store under "UTConfigHeartbeat".
 */
public class HeartbeatListener implements ConfigListener {

    private final SdkRuntime mRuntime;

    public HeartbeatListener(SdkRuntime runtime) {
        mRuntime = runtime;
    }

    @Override
    public void onResponse(String response) {
        ConfigStore store = mRuntime.getConfigManager().getCommonConfig();
        if (store != null && !StringUtil.isEmpty(response)) {
            store.putString("UTConfigHeartbeat", Long.toString(System.currentTimeMillis()));
            store.commit();
        }
    }
}
