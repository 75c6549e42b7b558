package com.alibaba.wukong.auth;

/**
 * The signed-in user as stored on the device.
 */
public class UserInfo {

    public long id;

    public String domain;

    public String nickname;
}
