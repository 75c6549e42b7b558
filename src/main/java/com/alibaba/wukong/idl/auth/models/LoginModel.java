package com.alibaba.wukong.idl.auth.models;

import com.laiwang.idl.FieldId;

/**
 * A sign-in request. type says which credentials count: {@link #TYPE_PASSWORD} (account and
 * password), {@link #TYPE_REGISTER} (a new account with password and nickname),
 * {@link #TYPE_SMS} (mobile as account, and the SMS code), {@link #TYPE_TOKEN} (a token the
 * server issued).
 */
public class LoginModel {

    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_REGISTER = 2;
    public static final int TYPE_SMS = 3;
    public static final int TYPE_TOKEN = 4;

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String account;

    @FieldId(4)
    public String password;

    @FieldId(5)
    public String nickname;

    @FieldId(6)
    public String code;

    @FieldId(7)
    public String token;
}
