package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;

import java.util.List;

/** The changes with seq startSeq..endSeq, and the position after them. */
public class SyncPushPackageModel {

    @FieldId(1)
    public Long startSeq;

    @FieldId(2)
    public Long endSeq;

    @FieldId(3)
    public Long maxPts;

    @FieldId(4)
    public Long maxHighPts;

    @FieldId(5)
    public Long timestamp;

    @FieldId(6)
    public Boolean hasMore;

    @FieldId(7)
    public List<SyncDataModel> data;
}
