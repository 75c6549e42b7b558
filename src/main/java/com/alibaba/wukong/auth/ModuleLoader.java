package com.alibaba.wukong.auth;

import android.content.Context;
import android.os.Process;

import com.taobao.statistic.librarys.connection.ConnectionChangeReceiver;

/**
 * Starts the runtime's device-facing parts: traffic counting for this app's uid, and the
 * connectivity receiver that tells the access handler and the traffic counter of network changes.
 */
public class ModuleLoader {

    private final SdkRuntime mRuntime;
    private boolean mInitialized;

    public ModuleLoader(SdkRuntime runtime) {
        mRuntime = runtime;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void init(Context context) {
        mRuntime.getNetworkTrafficTracker().setUid(Process.myUid());
        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
        receiver.addListener(mRuntime.getNetworkAccessHandler());
        receiver.addListener(mRuntime.getNetworkTrafficTracker());
        mRuntime.getConfig().setConnectionReceiver(receiver);
        receiver.register(context);
        mRuntime.getConfig().setReceiverRunning(true);
        mInitialized = true;
    }
}
