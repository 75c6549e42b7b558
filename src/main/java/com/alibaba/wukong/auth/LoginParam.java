package com.alibaba.wukong.auth;

/**
 * Sign-in with an account and its password.
 */
public class LoginParam {

    public String domain;

    public String account;

    public String password;
}
