package com.alibaba.wukong.auth;

/**
 * Version facts of the tracking SDK.
 */
public interface SdkConfig {

    String getVersionName();

    String getSdkVersion();

    String getFullVersionName();

    String getFullVersion();

    boolean isDebugEnabled();

    boolean isDebug();
}
