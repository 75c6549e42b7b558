/*
 * Receives "sync" pushes as SyncPushModel and passes each one, with its ack callback, to
 * SyncService.startDownSync on the WKManager executor.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncService;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

public class SyncPushHandler extends ReceiverMessageHandler<SyncPushModel> {

    @Override
    public void onReceived(SyncPushModel model, AckCallback ack) {
        handlePush(model, ack);
    }

    public SyncPushHandler() {
        super("sync", SyncPushModel.class);
    }

    public void handlePush(final SyncPushModel model, final AckCallback ack) {
        Log.v("WKSyncLog", "Receive SyncPushModel");
        // onReceived returns before the sync runs. The ack callback is handed on for the sync to
        // answer, so nothing is acknowledged here.
        WKManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SyncService.getInstance().startDownSync(model, ack);
            }
        });
    }
}
