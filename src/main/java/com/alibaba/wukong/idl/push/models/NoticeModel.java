package com.alibaba.wukong.idl.push.models;

import com.laiwang.idl.FieldId;

/** One custom notice pushed to the app. */
public class NoticeModel {

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String content;
}
