package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;

/**
 * The body of a "sync" push: a package of changes, or tooLong when the client is too far behind
 * for diffs and must take the server's state.
 */
public class SyncPushModel {

    @FieldId(1)
    public SyncPushPackageModel syncPackage;

    @FieldId(2)
    public Boolean tooLong;
}
