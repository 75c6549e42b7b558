/*
 * Holds one down-sync position, which the sync service's getDiff, getState and ackDiff exchange.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;

/** A down-sync position. */
public class SyncInfoModel {

    @FieldId(1)
    public Long pts;

    @FieldId(2)
    public Long seq;

    @FieldId(3)
    public Long timestamp;

    @FieldId(4)
    public Long highPts;
}
