package com.alibaba.wukong.auth;

/**
 * Version facts of the tracking SDK. Implementations give what they know; the rest have
 * defaults.
 */
public interface SdkConfig {

    String getVersionName();

    default String getSdkVersion() {
        return getVersionName();
    }

    default String getFullVersionName() {
        return getVersionName();
    }

    default String getFullVersion() {
        return getFullVersionName();
    }

    default boolean isDebugEnabled() {
        return false;
    }

    default boolean isDebug() {
        return isDebugEnabled();
    }
}
