/*
 * Applies one down-sync run to the local sync state held in mSyncInfo, a seq and pts checkpoint.
 * processPushPackage compares the local seq with a pushed package's range. A contiguous package is
 * parsed into per-handler batches, with a processor that saves the new checkpoint through
 * SyncService. A gap switches to fetchDiff, which pages through getDiff2 until hasMore is false
 * and then acknowledges the reached state with ackDiff2. dispatchTooLong and checkTooLong replace
 * the checkpoint with the server state from getState2. Whichever path runs, finish, or the timeout
 * posted by scheduleFinish, ends the task, and endTask calls SyncService.endDownSync at most once.
 * handlers is a static registry shared by all tasks.
 */
package com.alibaba.wukong.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.analytics.WKTrace;
import com.alibaba.wukong.auth.SyncMergeTracker.AckListener;
import com.alibaba.wukong.auth.SyncMergeTracker.AckProcessor;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.alibaba.wukong.sync.SyncEventListener;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance tracks one run; its finished flag makes it single-use.
 */
public class SyncTask {

    /**
     * Replaced only by updateSyncInfo, after SyncService accepts the new value. Its seq is the
     * baseline each incoming range is compared against.
     */
    private volatile SyncInfo mSyncInfo;

    /**
     * Shared by all tasks; it issues the getDiff2, getState2 and ackDiff2 calls.
     */
    private static SyncRpc stateManager = new SyncRpc();

    /**
     * Read and set only inside synchronized endTask, so endDownSync runs once even when the
     * timeout and a normal finish race.
     */
    private volatile boolean finished = false;
    /**
     * Delay in milliseconds, 30 seconds, before scheduleFinish forces the task to end.
     */
    private volatile int timeout = 30 * 1000;

    /**
     * Ends the task on either outcome of a push merge ack. It is detached again on the seq-gap
     * path so that the diff fetch can end the task instead.
     */
    private AckListener finishListener = new AckListener() {
        @Override
        public void onAckSuccess() {
            finish();
        }

        @Override
        public void onAckFailure() {
            finish();
        }
    };

    /**
     * The given SyncInfo is the checkpoint that incoming packages are compared against.
     */
    public SyncTask(SyncInfo syncInfo) {
        mSyncInfo = syncInfo;
    }

    /**
     * Sorts a pushed package into one of four cases: contiguous, carrying no seq or pts at all,
     * already covered, or leaving a gap. The case decides whether data is parsed, simply
     * acknowledged, or replaced by a diff fetch.
     */
    public void processPushPackage(final SyncPushPackageModel model, final SyncMergeTracker mergeAck) {
        WKTrace trace = TraceUtils.startTrace("[TAG] Sync task", "base");
        try {
            // Registered first, ahead of the early-return paths that report to mergeAck.
            mergeAck.addListener(finishListener);

            if (model == null) {
                Log.w("WKSyncLog", "process SyncPushPackageModel is null");
                trace.error("[SYNC] sync pkg model is null");

                mergeAck.failed("model is null");
                return;
            }

            // Example: with a local seq of 10, the next expected seq is 11.
            long nextSeq = (mSyncInfo.seq + 1);
            long startSeq = Utils.longValue(model.startSeq);
            long endSeq = Utils.longValue(model.endSeq);

            // Example: with a local seq of 10 and a package covering 11..15, the data is applied.
            // Once the update is accepted, the checkpoint seq becomes 15, because buildSyncInfo
            // takes endSeq.
            if (nextSeq == startSeq) {
                // package continues right after the local seq

                if (startSeq > endSeq) {
                    // A contiguous start with an end before it (for example 11..9) is rejected
                    // without parsing anything.
                    Log.w("WKSyncLog", "process startSeq:" + startSeq + " > endSeq:" + endSeq);
                    trace.error("[SYNC] normal start:" + startSeq + " > end:" + endSeq);

                    mergeAck.failed("startSeq large than endSeq");
                    return;
                }

                Log.v("WKSyncLog", "process nextSeq=startSeq:" + startSeq + " endSeq:" + endSeq);
                trace.info("[SYNC] normal next=start:" + startSeq + " end:" + endSeq);

                // beforeProcess saves the checkpoint built from this package and reports whether
                // SyncService accepted it; rollback does nothing.
                mergeAck.addProcessor(new AckProcessor() {
                    @Override
                    public boolean beforeProcess() {
                        // update info if success
                        SyncInfo newSyncInfo = buildSyncInfo(model);
                        return updateSyncInfo(newSyncInfo);
                    }

                    @Override
                    public void rollback() {
                    }
                });

                // The processor is attached before parsing, so it is already in place when the
                // batch acks are created and handed out.
                parseData(model.data, mergeAck);
            } else if (startSeq == 0 && endSeq == 0
                    && Utils.longValue(model.maxPts) == 0
                    && Utils.longValue(model.maxHighPts) == 0) {
                // package without any seq or pts information
                Log.v("WKSyncLog", "process startSeq=endSeq=maxPts:0");
                trace.info("[SYNC] normal start=end=maxPts:0");

                // No processor is attached here, so the data is delivered but the local checkpoint
                // stays where it was.
                parseData(model.data, mergeAck);
            } else if (nextSeq > endSeq) {
                // package already received
                Log.w("WKSyncLog", "process nextSeq:" + nextSeq + " > endSeq:" + endSeq);
                trace.error("[SYNC] normal next:" + nextSeq + " > end:" + endSeq);

                // Example: with a local seq of 20 and a package covering 11..15, nextSeq 21 is
                // past 15, so the package is acknowledged without parsing.
                mergeAck.handleAck(null);
            } else {
                // seq gap: fetch the missing diff instead
                Log.w("WKSyncLog", "process seq out of sync. nextSeq:" + nextSeq + " startSeq:" + startSeq + " endSeq:" + endSeq);
                trace.error("[SYNC] normal seq out of sync. next:" + nextSeq + " start:" + startSeq + " end:" + endSeq);

                // Example: with a local seq of 10 and a package covering 14..20, seqs 11..13 are
                // missing. The listener is removed first, so this failure does not end the task;
                // the diff fetch ends it later through ackDiff or finish.
                mergeAck.removeListener(finishListener);
                mergeAck.failed("seq out of sync");
                // The fetch starts from the current checkpoint, not from the package.
                fetchDiff(mSyncInfo);
            }
        } finally {
            // Runs on every path, including the early returns.
            TraceUtils.endTrace(trace);
        }
    }

    /**
     * data to ack
     */
    private void parseData(List<SyncDataModel> dataList, SyncMergeTracker mergeAck) {
        // Groups the items by target handler into one SyncDataBatch each, with one SyncAck per
        // batch from mergeAck, then hands each batch to its handler on the WKManager executor.
        WKTrace trace = TraceUtils.startTrace("[TAG] Sync task", "base");
        try {
            // With nothing to deliver, the tracker is acknowledged at once with null.
            if (dataList == null || handlers == null) {
                Log.i("WKSyncLog", "parseData data list or handler is null");
                trace.info("[SYNC] parse data or handler null");

                mergeAck.handleAck(null);
                return;
            }

            // Keyed by handler instance, so a handler registered for several types gets one batch.
            // Example: handler H covers types 1 and 2, and the items have types 1, 2, 1; H gets
            // one batch of three, whose ack is named "1" after the first type seen.
            Map<SyncDataHandler<Object>, SyncDataBatch> dataMap = new HashMap<SyncDataHandler<Object>, SyncDataBatch>();

            for (SyncDataModel m : dataList) {
                // Items without a payload are skipped and get no ack of their own.
                if (m.data == null) {
                    continue;
                }

                int type = Utils.intValue(m.objectType);
                Log.v("WKSyncLog", "parseData type=" + type);

                // A type with no registered handler is logged and its item dropped.
                SyncDataHandler<Object> handler = handlers.get(type);
                if (handler == null) {
                    Log.w("WKSyncLog", "parseData handler not exist type " + type);
                    trace.error("[SYNC] parse data handler not exist type=" + type);
                    continue;
                }

                try {
                    // Converts the raw payload to the model class the handler declares for this
                    // type. A conversion exception drops only this item.
                    Object data = CastFactory.getCast("p").cast(m.data, handler.getModelType(type));

                    SyncDataBatch entity = dataMap.get(handler);
                    if (entity == null) {
                        // The ack is created only when a handler's first item arrives, so mergeAck
                        // hands out exactly one ack per batch that gets dispatched.
                        entity = new SyncDataBatch(mergeAck.createAck(Integer.toString(type)));
                        dataMap.put(handler, entity);
                    }
                    entity.add(data);
                } catch (Exception e) {
                    Log.e("WKSyncLog", "parseData err model not matched type=" + type);
                    trace.error("[SYNC] parse data err, model not matched type=" + type);
                }
            }

            // Reached when every item was skipped; this is treated like an empty list.
            if (dataMap.isEmpty()) {
                Log.w("WKSyncLog", "parseData no handler");
                trace.error("[SYNC] parse data no handler");
                mergeAck.handleAck(null);
                return;
            }

            for (final Map.Entry<SyncDataHandler<Object>, SyncDataBatch> entity : dataMap.entrySet()) {
                final SyncDataHandler<Object> handler = entity.getKey();
                final SyncDataBatch val = entity.getValue();

                // Delivery runs off the calling thread. Each handler is expected to complete
                // val.ack, which feeds back into mergeAck.
                WKManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String types = handler.getTypeFilter().getObjectTypes().toString();
                        Log.v("WKSyncLog", "dispatch handler " + types);
                        TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] dispatch handler " + types, "base");

                        handler.onReceived(val.dataList, val.ack);
                    }
                });
            }
        } finally {
            TraceUtils.endTrace(trace);
        }
    }

    public void startDiffSync() {
        fetchDiff(mSyncInfo);
    }

    private void fetchDiff(final SyncInfo syncInfo) {
        // Asks the server for the changes after syncInfo. Every outcome either recurses for the
        // next page or ends in ackDiff, which finishes the task.
        stateManager.getDiff2(syncInfo, new Callback<SyncPushPackageModel>() {
            @Override
            public void onSuccess(final SyncPushPackageModel data) {
                WKTrace trace = TraceUtils.startTrace("[TAG] Sync task", "base");
                try {
                    // An empty reply acknowledges the unchanged checkpoint and ends the task.
                    if (data == null) {
                        Log.w("WKSyncLog", "getDiff data null & ackDiff");
                        trace.error("[SYNC] getDiff null & ackDiff");
                        ackDiff(syncInfo);
                        return;
                    }

                    // As on the push path, a page may hold a single seq (start == end). Example:
                    // with local seq 10, a diff of 11..11 is applied.
                    long nextSeq = syncInfo.seq + 1;
                    long startSeq = Utils.longValue(data.startSeq);
                    long endSeq = Utils.longValue(data.endSeq);

                    // Any other range, whether a gap or one starting before the expected seq,
                    // stops paging and acknowledges the old checkpoint.
                    if (nextSeq == startSeq && endSeq >= startSeq) {
                        Log.v("WKSyncLog", "getDiff nextSeq=startSeq:" + startSeq + " endSeq:" + endSeq);
                        trace.info("[SYNC] getDiff next=start:" + startSeq + " end:" + endSeq);

                        // A fresh tracker with no finishListener attached; this path ends the task
                        // from the processor callbacks instead.
                        SyncMergeTracker mergeAck = new SyncMergeTracker(null);
                        // beforeProcess always returns true. If the new checkpoint is accepted and
                        // the page has more, the next page is fetched from that checkpoint.
                        // Example: with a local seq of 10, a page covering 11..50 with hasMore set
                        // leads to a request from seq 50. Otherwise the reached state is
                        // acknowledged. A rejected update acknowledges the old checkpoint.
                        mergeAck.addProcessor(new AckProcessor() {
                            @Override
                            public boolean beforeProcess() {
                                // update info if success
                                SyncInfo newSyncInfo = buildSyncInfo(data);

                                if (updateSyncInfo(newSyncInfo)) {
                                    if (Utils.booleanValue(data.hasMore)) {
                                        Log.v("WKSyncLog", "getDiff again has more");
                                        TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] getDiff again has more", "base");
                                        fetchDiff(newSyncInfo);
                                    } else {
                                        Log.v("WKSyncLog", "getDiff finish & ackDiff");
                                        ackDiff(newSyncInfo);
                                    }
                                } else {
                                    ackDiff(syncInfo);
                                }
                                return true;
                            }

                            @Override
                            public void rollback() {
                                Log.w("WKSyncLog", "getDiff process data err");
                                // A processing failure acknowledges the checkpoint this page
                                // started from, which ends the task.
                                ackDiff(syncInfo);
                            }
                        });
                        parseData(data.data, mergeAck);
                    } else {
                        Log.i("WKSyncLog", "getDiff no more or data err. nextSeq:" + nextSeq + " startSeq:" + startSeq + " endSeq:" + endSeq);
                        trace.info("[SYNC] getDiff finish. next:" + nextSeq + " start:" + startSeq + " end:" + endSeq);

                        ackDiff(syncInfo);
                    }
                } finally {
                    TraceUtils.endTrace(trace);
                }
            }

            @Override
            public void onException(String code, String reason) {
                // An RPC failure also acknowledges the unchanged checkpoint and ends the task.
                ackDiff(syncInfo);
            }

            @Override
            public void onProgress(SyncPushPackageModel data, int progress) {
            }
        });
    }

    /**
     * Handles a "too long" condition, where the gap is not filled page by page. The server state
     * is fetched, and every listener must acknowledge before the checkpoint moves to that state.
     * With no listeners, checkTooLong applies the state directly.
     */
    public void dispatchTooLong(final List<SyncEventListener> listeners) {
        if (listeners == null || listeners.isEmpty()) {
            checkTooLong();
            return;
        }

        // If the state request fails, the task ends without any acknowledgement.
        stateManager.getState2(mSyncInfo, new Callback<SyncInfo>() {
            @Override
            public void onSuccess(final SyncInfo syncInfo) {
                Log.v("WKSyncLog", "tooLong2 getState " + syncInfo.toString());
                TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] tooLong2 getState success " + syncInfo.toString(), "base");

                final SyncMergeTracker mergeAck = new SyncMergeTracker(null);
                // The tracker is given a 30 second timeout for the listener acks.
                mergeAck.setTimeout(30 * 1000);
                // When the acks succeed, the fetched state is saved. If SyncService accepts it,
                // the state is acknowledged to the server; either way the task ends, because
                // ackDiff also calls finish.
                mergeAck.addProcessor(new AckProcessor() {
                    @Override
                    public boolean beforeProcess() {
                        boolean result = updateSyncInfo(syncInfo);

                        if (result) {
                            ackDiff(syncInfo);
                        } else {
                            finish();
                        }

                        return result;
                    }

                    @Override
                    public void rollback() {
                        TraceUtils.errorOnce("[TAG] Sync task", "[SYNC] tooLong2 fail seq=" + syncInfo.seq, "base");
                        finish();
                    }
                });

                // The acks are created on the executor thread, one per listener, and listener i
                // gets ack i.
                WKManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        int size = listeners.size();
                        List<SyncAck> acks = mergeAck.createAcks(size);
                        for (int i = 0; i < size; i++) {
                            SyncEventListener listener = listeners.get(i);
                            SyncAck ack = acks.get(i);
                            // Each ack is tagged with its listener's simple class name.
                            ack.setTag(listener.getClass().getSimpleName());
                            listener.onTooLong2(ack);
                        }
                    }
                });
            }

            @Override
            public void onException(String code, String reason) {
                finish();
            }

            @Override
            public void onProgress(SyncInfo data, int progress) {
            }
        });
    }

    /**
     * check tooLong info.
     */
    private void checkTooLong() {
        // Moves the checkpoint straight to the server state when no listeners need to agree first.
        stateManager.getState2(mSyncInfo, new Callback<SyncInfo>() {
            @Override
            public void onSuccess(SyncInfo syncInfo) {
                Log.v("WKSyncLog", "tooLong2 getState " + syncInfo.toString());
                TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] tooLong2 getState success " + syncInfo.toString(), "base");

                // An accepted state is acknowledged to the server; a rejected one just ends the
                // task.
                if (updateSyncInfo(syncInfo)) {
                    ackDiff(syncInfo);
                } else {
                    finish();
                }
            }

            @Override
            public void onException(String code, String reason) {
                finish();
            }

            @Override
            public void onProgress(SyncInfo data, int progress) {
            }
        });
    }

    /**
     * Maps a package's end seq and its max pts, high pts and timestamp into a new checkpoint. For
     * example, endSeq 15 becomes seq 15. A null model gives null.
     */
    private SyncInfo buildSyncInfo(SyncPushPackageModel model) {
        if (model == null) {
            return null;
        }

        SyncInfo syncInfo = new SyncInfo();
        syncInfo.pts = Utils.longValue(model.maxPts);
        syncInfo.seq = Utils.longValue(model.endSeq);
        syncInfo.timestamp = Utils.longValue(model.timestamp);
        syncInfo.highPts = Utils.longValue(model.maxHighPts);

        return syncInfo;
    }

    /**
     * Static and concurrent, so handlers can be registered from any thread and are shared by every
     * task.
     */
    private static Map<Integer, SyncDataHandler<Object>> handlers = new ConcurrentHashMap<Integer, SyncDataHandler<Object>>();

    /**
     * Registers the handler under each object type from its filter; a later handler for the same
     * type replaces the earlier one.
     */
    public static void registerHandler(SyncDataHandler<Object> handler) {
        if (handler != null) {
            Collection<Integer> keys = handler.getTypeFilter().getObjectTypes();

            for (Integer objectType : keys) {
                handlers.put(objectType, handler);
            }
        }
    }

    /**
     * Sends the acknowledgement with no callback, so the task ends right away without waiting for
     * the server's reply.
     */
    private void ackDiff(SyncInfo syncInfo) {
        TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] ackDiff seq=" + syncInfo.seq, "base");
        stateManager.ackDiff2(syncInfo, null);
        finish();
    }

    /**
     * On rejection, mSyncInfo keeps its old value and the caller decides whether to fall back.
     */
    private boolean updateSyncInfo(SyncInfo syncInfo) {
        if (SyncService.getInstance().updateSyncInfo(syncInfo)) {
            mSyncInfo = syncInfo;
            return true;
        } else {
            TraceUtils.infoOnce("[TAG] Sync task", "[SYNC] update syncInfo seq=" + syncInfo.seq, "base");
            return false;
        }
    }

    /**
     * Created at class load on the main looper; both the timeout and its cancellation go through
     * it.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A safety net: if nothing calls finish within timeout milliseconds, endTask runs on the main
     * thread. Calling this twice posts twice, but the finished flag makes the second run do
     * nothing.
     */
    public void scheduleFinish() {
        mMainHandler.postDelayed(finishRunnable, timeout);
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            endTask();
        }
    };

    /**
     * Whichever comes first, the timeout or finish, calls endDownSync; later calls do nothing.
     */
    private synchronized void endTask() {
        if (!finished) {
            Log.v("WKSyncLog", "finish task, seq=" + mSyncInfo.seq);
            SyncService.getInstance().endDownSync();
            finished = true;
        }
    }

    /**
     * Cancels every pending timeout post before ending, so the delayed runnable cannot fire
     * afterwards.
     */
    private void finish() {
        mMainHandler.removeCallbacks(finishRunnable);
        endTask();
    }

    /**
     * Holds the converted items for one handler together with the single ack that covers them all.
     */
    static class SyncDataBatch {
        public SyncDataBatch(SyncAck mAck) {
            ack = mAck;
        }

        public void add(Object data) {
            dataList.add(data);
        }

        private List<Object> dataList = new ArrayList<Object>();
        private SyncAck ack;
    }
}
