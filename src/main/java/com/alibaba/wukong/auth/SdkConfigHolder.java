package com.alibaba.wukong.auth;

/**
 * The SDK's version facts.
 */
public class SdkConfigHolder {

    public static SdkConfig loadSdkConfig() {
        return SdkVersion.getInstance();
    }
}
