/*
 * Tracks a batch of sync acks and settles the batch once, with either success or failure. Each
 * pending SyncAck sits in a concurrent map keyed by its uuid. The batch succeeds when that map
 * becomes empty, and fails on any reported failure or when a timeout posted to the main looper
 * fires. The first outcome to win claimFinish runs on the WKManager executor. It runs the
 * processors, answers the push AckCallback, notifies the listeners, and then finish cancels the
 * timeout and clears both lists.
 */
package com.alibaba.wukong.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.analytics.WKTrace;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.sync.SyncAck;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncMergeTracker {
    
    /**
     * One handler on the main looper is shared by every tracker, so each timeout runnable runs on
     * the main thread.
     */
    private static Handler mMainHandler;
    
    static {
        mMainHandler = new Handler(Looper.getMainLooper());
    }
    
    private ReceiverMessageHandler.AckCallback ackCallback;
    
    /**
     * An ack is pending while its uuid is in this map; registering the same uuid twice keeps a
     * single entry.
     */
    private Map<Long, SyncAck> ackMap = new ConcurrentHashMap<Long, SyncAck>();
    private List<AckProcessor> processors = null;
    private List<AckListener> listeners = null;
    /**
     * finished is read without a lock on the ack paths, so it is volatile. finishing is changed
     * only inside claimFinish under the monitor.
     */
    private volatile boolean finished = false;
    private boolean finishing = false;
    
    /**
     * 10 * 1000 ms gives 10 seconds.
     */
    private long timeoutMillis = 10 * 1000; // 默认10秒超时
    
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A timeout goes through the failure path with a null ack, so the logged tag is "null"
            // and the reason is "timeout".
            handleAckFailure(null, "timeout");
        }
    };

    public SyncMergeTracker(ReceiverMessageHandler.AckCallback callback) {
        ackCallback = callback;
        // The countdown starts at construction, before any ack is registered.
        mMainHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }
    
    /**
     * Restarts the countdown from now, not from construction. A tracker built at t=0 that calls
     * setTimeout(5000) at t=3000 times out at t=8000.
     */
    public void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        mMainHandler.removeCallbacks(timeoutRunnable);
        mMainHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /** Handle ack success */
    public void handleAck(final SyncAck ack) {
        WKTrace trace = TraceUtils.startTrace("[TAG] Sync ack", "base");
        try {
            String tag = ack == null ? null : ack.getTag();
            Log.v("WKSyncLog", "SyncMergeAck success " + tag);
            trace.info("[SYNC] ack succ " + tag);

            // Once the tracker has finished, a late ack is only logged and traced.
            if (finished) {
                return;
            }

            if (ack != null) {
                // Removing an unknown uuid changes nothing. Every ack must be registered before
                // the last one arrives, or the map can empty early and success fire too soon.
                ackMap.remove(ack.uuid());
            }
            // An empty map means every registered ack has arrived. This is also true when none was
            // ever registered, so a null ack at that point leads to success. Only the first
            // outcome claims the finish, so two last acks arriving together run it once.
            if (ackMap.isEmpty() && claimFinish()) {
                // The outcome runs on the shared executor, not the caller's thread. Wrapping the
                // runnable keeps it inside the same trace.
                WKManager.getExecutor().execute(trace.wrapRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported only if every processor's beforeProcess returns
                        // true. Processors after the first one that returns false are not called.
                        if(runProcessors(true)) {
                            Log.v("WKSyncLog", "SyncMergeAck all ack success");
                            TraceUtils.infoOnce("[TAG] Sync ack", "[SYNC] ack & process succ", "base");
                            AckUtils.ackSuccess(ackCallback);
                            notifyListeners(true);
                        } else {
                            Log.i("WKSyncLog", "SyncMergeAck ack failed, before process failed");
                            TraceUtils.errorOnce("[TAG] Sync ack", "[SYNC] ack & process fail", "base");
                            AckUtils.ackFailed(ackCallback, "beforeProcess failed");
                            notifyListeners(false);
                        }
                        // Runs after the callback and listeners, so they are notified before the
                        // lists are cleared.
                        finish();
                    }
                }));
            }
        } finally {
            TraceUtils.endTrace(trace);
        }
    }

    public void failed(String reason) {
        handleAckFailure(null, reason);
    }

    /** Handle ack failure */
    public void handleAckFailure(SyncAck ack, final String reason) {
        String tag = ack == null ? null : ack.getTag();
        Log.i("WKSyncLog", "SyncMergeAck failed " + tag + " " + reason);
        TraceUtils.errorOnce("[TAG] Sync ack", "[SYNC] ack failed " + tag + " " + reason, "base");
        // finished drops late outcomes at once. claimFinish also refuses outcomes that arrive
        // while a first outcome is still running.
        if (!finished && claimFinish()) {
            WKManager.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    runProcessors(false);
                    AckUtils.ackFailed(ackCallback, reason);
                    notifyListeners(false);
                    finish();
                }
            });
        }
    }

    /** True for the first caller only: that outcome finishes the tracker. */
    private synchronized boolean claimFinish() {
        if (finishing) {
            return false;
        }
        finishing = true;
        return true;
    }

    /**
     * Removing the timeout stops a queued timeout from reporting a second outcome. Clearing the
     * lists releases the processors and listeners.
     */
    private synchronized void finish() {
        finished = true;
        mMainHandler.removeCallbacks(timeoutRunnable);
        if (processors != null) {
            processors.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
        Log.v("WKSyncLog", "SyncMergeAck finish");
        TraceUtils.infoOnce("[TAG] Sync ack", "[SYNC] ack finish", "base");
    }

    public SyncAck createAck(String tag) {
        return new SyncAck(this, tag);
    }

    public List<SyncAck> createAcks(int size) {
        // A size of zero or less returns null, not an empty list.
        if (size <= 0) {
            return null;
        }
        List<SyncAck> ackList = new ArrayList<SyncAck>();
        for (int i = 0; i < size; i++) {
            ackList.add(new SyncAck(this));
        }
        return ackList;
    }

    /** Register SyncAck, to make sure that we get all ack signal */
    public void registerAck(SyncAck ack) {
        ackMap.put(ack.uuid(), ack);
    }

    /** On success returns false as soon as one processor's beforeProcess fails; on failure rolls all back. */
    private boolean runProcessors(boolean isSuccess) {
        // With no processors, success returns true and failure does nothing.
        if (processors != null) {
            if (isSuccess) {
                for (AckProcessor processor : processors) {
                    if (!processor.beforeProcess()) {
                        return false;
                    }
                }
            } else {
                for (AckProcessor processor : processors) {
                    // Every processor is rolled back in the order it was added, whatever its
                    // beforeProcess result was.
                    processor.rollback();
                }
            }
        }
        return true;
    }

    public synchronized void addProcessor(AckProcessor processor) {
        if (processors == null) {
            processors = new ArrayList<AckProcessor>();
        }
        processors.add(processor);
    }

    private void notifyListeners(boolean isSuccess) {
        if (listeners != null) {
            if (isSuccess) {
                for (AckListener listener : listeners) {
                    listener.onAckSuccess();
                }
            } else {
                for (AckListener listener : listeners) {
                    listener.onAckFailure();
                }
            }
        }
    }

    public synchronized void addListener(AckListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AckListener>();
        }
        listeners.add(listener);
    }

    /**
     * A null listener, or a tracker that never had listeners, is ignored.
     */
    public synchronized void removeListener(AckListener listener) {
        if (listeners == null || listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public static interface AckProcessor {

        boolean beforeProcess();

        void rollback();
    }

    public static interface AckListener {

        void onAckSuccess();

        void onAckFailure();
    }
}
