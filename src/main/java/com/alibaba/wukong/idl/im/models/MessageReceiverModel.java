package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;

/** A member a message went to; readStatus 1 means read. */
public class MessageReceiverModel {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Integer readStatus;
}
