package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;

/** One change: its object type, and the object as decoded, before it is cast to a model. */
public class SyncDataModel {

    @FieldId(1)
    public Integer objectType;

    @FieldId(2)
    public Object data;
}
