package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;

/** A relation with openId, seen from the user it is sent to: status is Follow.FollowStatus's ordinal. */
public class FollowModel {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Integer status;

    @FieldId(3)
    public Long tag;
}
