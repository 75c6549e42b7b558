package com.alibaba.wukong.auth;

/**
 * Sign-in by SMS: the mobile number, and the code the server sent to it.
 */
public class SmsParam {

    public String domain;

    public String mobile;

    public String code;
}
