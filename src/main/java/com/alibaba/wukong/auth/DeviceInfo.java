package com.alibaba.wukong.auth;

/**
 * What the app tells about the device: its app secret for the connection's device check.
 */
public class DeviceInfo {

    private String appSecret;

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
