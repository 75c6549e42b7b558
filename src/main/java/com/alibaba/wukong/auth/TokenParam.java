package com.alibaba.wukong.auth;

/**
 * Sign-in with an access token the server issued to the user.
 */
public class TokenParam {

    public String domain;

    public String token;
}
