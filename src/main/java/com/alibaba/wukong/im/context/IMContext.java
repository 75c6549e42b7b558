package com.alibaba.wukong.im.context;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;

import java.util.concurrent.Executor;

/**
 * The IM module's context: its executor and the signed-in user.
 */
public class IMContext {

    private static IMContext sInstance = new IMContext();

    public static IMContext getInstance() {
        return sInstance;
    }

    public Executor getExecutor() {
        return WKManager.getExecutor();
    }

    public long getUid() {
        return AuthService.getInstance().getOpenId();
    }
}
