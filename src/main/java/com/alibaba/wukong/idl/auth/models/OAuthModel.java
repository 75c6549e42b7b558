package com.alibaba.wukong.idl.auth.models;

import com.laiwang.idl.FieldId;

/**
 * A sign-in answer: the tokens, and the user they were issued to.
 */
public class OAuthModel {

    @FieldId(1)
    public String accessToken;

    @FieldId(2)
    public String refreshToken;

    @FieldId(3)
    public Long openId;

    @FieldId(4)
    public String domain;

    @FieldId(5)
    public String nickname;
}
