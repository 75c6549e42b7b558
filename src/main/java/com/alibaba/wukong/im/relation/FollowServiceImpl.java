/*
 * Provides follow and unfollow actions, follow lists and per-user follow status, as a singleton
 * reached through getInstance. Follow, unfollow and the full fetch go over the follow RPC; paged
 * lists and status reads come only from the local follow cache. Each of these calls returns early
 * when IMUtils.isLogin(callback) is false, then opens a trace and starts an IMTask on the IM
 * context executor. After a successful RPC, onAfterRpc writes the result into the follow cache and
 * posts the affected entries through FollowEventPoster before handing the result on. The nested
 * sync listener answers a sync gap by acknowledging it and refetching the whole list.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowEventPoster;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.FollowListener;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImLogger;
import com.alibaba.wukong.im.ImTrace;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncEventListener;

import java.util.ArrayList;
import java.util.List;

public class FollowServiceImpl implements FollowService {

    private FollowServiceImpl() {
    }

    /**
     * Holder-class idiom: the instance is built when InstanceHandler is first loaded, which the
     * JVM does once and thread-safely on the first call here.
     */
    public static FollowServiceImpl getInstance() {
        return InstanceHandler.sInstance;
    }

    static class InstanceHandler {
        public static FollowServiceImpl sInstance = new FollowServiceImpl();

        private InstanceHandler() {
        }
    }

    @Override
    public void addFollowListener(FollowListener listener) {
        // Null listeners are dropped here, so the poster never stores a null entry.
        if (listener != null) {
            FollowEventPoster.addListener(listener);
        }
    }

    @Override
    public void removeFollowListener(FollowListener listener) {
        if (listener != null) {
            FollowEventPoster.removeListener(listener);
        }
    }

    @Override
    public void listFollowings(int offset, long tag, int count, Callback<List<Follow>> callback) {
        // Reads a page of followings from the cache; offset and count pass through unchanged to
        // the cache query.
        fetchFollows(offset, Follow.FollowStatus.FOLLOWING, count, callback);
    }

    @Override
    public void listFollows(int offset, long tag, int count, Callback<List<Follow>> callback) {
        fetchFollows(offset, Follow.FollowStatus.FOLLOWER, count, callback);
    }

    @Override
    public void fetchAllFollows(final Callback<List<Follow>> callback) {
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        ImTrace ctx = null;
        try {
            ctx = ImLogger.startTrace("[TAG] fetch all follow ");
            // The ListCallback adapter lets the task produce List<FollowImpl> while the caller's
            // callback takes List<Follow>.
            new IMTask<Void, List<FollowImpl>>(new IMUtils.ListCallback<>(callback), true,
                    getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void aVoid, Callback<List<FollowImpl>> listener) {
                    IMModule.getInstance()
                            .getFollowRpc()
                            .fetchAll(1000, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // Only a successful, non-null result replaces the cache; listeners get what
                    // replaceFollows returns, copied into a Follow-typed list. A failed result
                    // leaves the cache as it was and is passed on unchanged.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        FollowEventPoster.onChanged(new ArrayList<Follow>(
                                IMModule.getInstance().getFollowCache().replaceFollows(rpcResult.mRpcResult)));
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            // In finally, so the trace is closed even when starting the task throws.
            ImLogger.endTrace(ctx);
        }
    }

    /**
     * Shared by both list calls; status alone decides whether followings or followers are read.
     */
    private void fetchFollows(final int offset, final Follow.FollowStatus status, final int count,
                              final Callback<List<Follow>> callback) {
        // Count is checked before login, so a count of 0 with nobody signed in reports the
        // parameter error, not a login failure.
        if (count <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        ImTrace ctx = null;
        try {
            ctx = ImLogger.startTrace("[TAG] follow list");
            new IMTask<Void, List<FollowImpl>>(new IMUtils.ListCallback<>(callback), false,
                    getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void aVoid, Callback<List<FollowImpl>> listener) {
                    // No RPC is made: the cache is queried inside the task and the result goes
                    // straight to the caller's callback. A null cache result is delivered as null,
                    // not as an empty list.
                    final List<FollowImpl> followList = IMModule.getInstance().getFollowCache()
                            .queryFollows(offset, count, status);
                    CallbackUtils.onSuccess(callback, followList == null ? null : new ArrayList<Follow>(followList));
                }
            }.start();
        } finally {
            ImLogger.endTrace(ctx);
        }
    }

    @Override
    public void follow(final long tag, final long openId, final Callback<Follow> callback) {
        ImTrace ctx = null;
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        try {
            ctx = ImLogger.startTrace("[TAG] follow start");
            ctx.info("[API] follow openId" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void aVoid, Callback<FollowImpl> listener) {
                    IMModule.getInstance().getFollowRpc().follow(tag, openId, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        //存下来并发送到观察者
                        ArrayList<FollowImpl> followImpls = new ArrayList<>();
                        // The single returned record is wrapped in a one-element list because
                        // saveFollows and onChanged both take lists.
                        followImpls.add(rpcResult.mRpcResult);
                        IMModule.getInstance().getFollowCache().saveFollows(followImpls);
                        ArrayList<Follow> follows = new ArrayList<>(followImpls);
                        FollowEventPoster.onChanged(follows);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.endTrace(ctx);
        }
    }

    @Override
    public void unfollow(final long tag, final long openId, final Callback<Follow> callback) {
        ImTrace ctx = null;
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        try {
            ctx = ImLogger.startTrace("[TAG] unfollow start");
            ctx.info("[API] unfollow openId" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void aVoid, Callback<FollowImpl> listener) {
                    // Same flow as follow: the record the server returns is saved to the cache and
                    // posted; no separate removal step is taken here.
                    IMModule.getInstance().getFollowRpc().unfollow(tag, openId, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        //存下来并发送到观察者
                        ArrayList<FollowImpl> followImpls = new ArrayList<>();
                        followImpls.add(rpcResult.mRpcResult);
                        IMModule.getInstance().getFollowCache().saveFollows(followImpls);
                        ArrayList<Follow> follows = new ArrayList<>(followImpls);
                        FollowEventPoster.onChanged(follows);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.endTrace(ctx);
        }
    }

    @Override
    public void getStatus(final long tag, final long openId, final Callback<Follow> callback) {
        ImTrace ctx = null;
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        try {
            ctx = ImLogger.startTrace("[TAG] getStatus start");
            ctx.info("[API]get user follow mode" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void aVoid, Callback<FollowImpl> listener) {
                    // Answered from the cache only, keyed by openId; whatever queryFollow returns
                    // is passed to onSuccess without a null check.
                    final FollowImpl follow = IMModule.getInstance().getFollowCache().queryFollow(openId);
                    if (callback != null) {
                        callback.onSuccess(follow);
                    }
                }
            }.start();
        } finally {
            ImLogger.endTrace(ctx);
        }
    }

    private IMContext getIMContext() {
        return IMContext.getInstance();
    }

    /**
     * Handles the sync layer's too-long signal by rebuilding the follow list from the server.
     */
    public static class FollowRemarkSyncListener implements SyncEventListener {
        @Override
        public void onTooLong2(SyncAck callback) {
            // The ack goes out before the fetch starts, so the sync layer moves on even if the
            // refetch later fails; a failure is only logged.
            callback.success();
            FollowService followService = IMEngine.getIMService(FollowService.class);
            followService.fetchAllFollows(new Callback<List<Follow>>() {

                @Override
                public void onSuccess(List<Follow> data) {
                    ImLogger.log("[PUSH] SyncEvent", "fetch suc follows in too long2");
                    // Null or empty results are not posted, so listeners never receive an empty
                    // change list from here.
                    if (data != null && data.size() > 0) {
                        ArrayList<Follow> followList = new ArrayList<Follow>(data);
                        FollowEventPoster.onChanged(followList);
                    }
                }

                @Override
                public void onException(String code, String reason) {
                    ImLogger.log("[PUSH] SyncEvent", "fetch fail follows in too long2");
                }

                @Override
                public void onProgress(List<Follow> data, int progress) {
                }

            });
        }
    }
}
