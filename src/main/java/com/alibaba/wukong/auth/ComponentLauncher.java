package com.alibaba.wukong.auth;

import android.content.Context;

import com.alibaba.wukong.im.IMEngine;

/**
 * Starts the SDK's other modules once the auth module is up.
 */
public class ComponentLauncher {

    private static ComponentLauncher sInstance = new ComponentLauncher();

    private boolean mStarted;

    public static ComponentLauncher getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (mStarted) {
            return;
        }
        mStarted = true;
        IMEngine.start(context);
    }
}
