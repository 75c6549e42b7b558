package com.alibaba.wukong.auth;

/**
 * An account with its password, to register (with a nickname) or to sign in.
 */
public class AuthParam {

    public String domain;

    public String account;

    public String password;

    public String nickname;
}
