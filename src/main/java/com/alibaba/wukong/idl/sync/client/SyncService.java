package com.alibaba.wukong.idl.sync.client;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.laiwang.idl.client.BaseRequestHandler;

/**
 * Down-sync on the server, under "/r/SyncService/&lt;method&gt;".
 */
public interface SyncService {

    /** The next page of changes after the given position. */
    void getDiff(SyncInfoModel info, BaseRequestHandler<SyncPushPackageModel> handler);

    /** The server's current position. */
    void getState(SyncInfoModel info, BaseRequestHandler<SyncInfoModel> handler);

    /** Tells the server the client has applied everything up to this position. */
    void ackDiff(SyncInfoModel info, BaseRequestHandler<Void> handler);
}
