/*
 * Singleton that supplies fixed version strings and a debug flag.
 */
package com.alibaba.wukong.auth;

public class SdkVersion implements SdkConfig{
    private static SdkVersion INSTANCE = new SdkVersion();

    public static SdkVersion getInstance() {
        return INSTANCE;
    }

    @Override
    public String getVersionName() {
        return "4.4.1";
    }

    @Override
    public String getFullVersionName() {
        return "4.4.1.426704";
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    /**
     * The three SdkConfig getters here delegate to getVersionName, getFullVersionName and
     * isDebugEnabled, so both sets of getters always return the same values.
     */
    @Override
    public String getSdkVersion() {
        return getVersionName();
    }

    @Override
    public String getFullVersion() {
        return getFullVersionName();
    }

    @Override
    public boolean isDebug() {
        return isDebugEnabled();
    }

}
