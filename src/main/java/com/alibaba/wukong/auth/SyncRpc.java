/*
 * Wraps three remote sync calls, getDiff, getState and ackDiff. Each method checks its SyncInfo,
 * wraps the caller's callback, links the request's message id into the "[TAG] Sync rpc" trace,
 * logs the seq, and sends the SyncInfo converted to a SyncInfoModel.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.im.base.RPCRequestHandler;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.rpc.RequestCallback;
import com.laiwang.idl.client.ServiceFactory;

public class SyncRpc {
    
    public void getDiff2(SyncInfo syncInfo, Callback<SyncPushPackageModel> callback){
        // A null SyncInfo is answered at once with code "101002" and no request is sent; if the
        // callback is also null, the call does nothing.
        if (syncInfo == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR param is null");
            }
            return;
        }
        // The anonymous subclass overrides nothing. The response type matches the callback type,
        // so no conversion is declared here.
        RequestCallback<SyncPushPackageModel> rpcCallback = new RequestCallback<SyncPushPackageModel>(
                callback) {
        };
        // The message id is read from the callback before sending, so the trace can be linked to
        // this request.
        TraceUtils.bridgeTo("[TAG] Sync rpc", "[RPC] sync getDiff", rpcCallback.getMid(),
                "base");
        Log.v("WKSyncLog", "rpc getDiff, seq=" + syncInfo.seq);
        ServiceFactory.get(SyncService.class).getDiff(syncInfo.toSyncInfoModel(), rpcCallback);
    }
    
    public void getState2(SyncInfo syncInfo, Callback<SyncInfo> callback){
        if (syncInfo == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR param is null");
            }
            return;
        }
        // The remote result arrives as SyncInfoModel, and convertDo turns it into SyncInfo; a null
        // result becomes a null SyncInfo.
        RPCRequestHandler<SyncInfoModel, SyncInfo> rpcCallback = new RPCRequestHandler<SyncInfoModel,SyncInfo>(
                callback) {
            @Override
            public SyncInfo convertDo(SyncInfoModel rpcResult) {
                return SyncInfo.fromSyncInfoModel(rpcResult);
            }
        };
        TraceUtils.bridgeTo("[TAG] Sync rpc", "[RPC] sync getState", rpcCallback.getMid(),
                "base");
        Log.v("WKSyncLog", "rpc getState, seq=" + syncInfo.seq);
        ServiceFactory.get(SyncService.class).getState(syncInfo.toSyncInfoModel(), rpcCallback);
    }
    
    public void ackDiff2(SyncInfo syncInfo, Callback<Void> callback) {
        if (syncInfo == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR param is null");
            }
            return;
        }
        // The callback type is Void, so the caller learns only whether the ack succeeded or
        // failed.
        RequestCallback<Void> rpcCallback = new RequestCallback<Void>(callback) {
        };
        TraceUtils.bridgeTo("[TAG] Sync rpc", "[RPC] sync ackDiff", rpcCallback.getMid(),
                "base");
        Log.v("WKSyncLog", "rpc ackDiff, seq=" + syncInfo.seq);
        ServiceFactory.get(SyncService.class).ackDiff(syncInfo.toSyncInfoModel(), rpcCallback);
    }

}
