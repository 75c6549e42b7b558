package com.alibaba.wukong.auth;

/**
 * The app key and secret uploads are made with.
 */
public class AppCredentials {

    final String appKey;
    final String appSecret;

    public AppCredentials(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
