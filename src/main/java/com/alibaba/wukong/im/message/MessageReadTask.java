/*
 * Batches read marks: addMessage collects message ids per conversation under the object's lock
 * and, for the first mark of a batch, schedules flush 300 ms later on a single daemon thread.
 * flush takes the pending map under the lock, then sends one read RPC per conversation outside it,
 * and the results are not looked at. Marks added while a flush is sending start a new batch and a
 * new timer.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.context.IMModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Collects read marks and sends them in batches, per conversation, a moment after the first.
 */
public class MessageReadTask {

    /**
     * Marks arriving within 300 ms of a batch's first mark share one RPC per conversation.
     */
    static final long BATCH_DELAY_MS = 300;

    private static final MessageReadTask sInstance = new MessageReadTask();

    /**
     * A daemon thread, so a pending timer does not keep the JVM from exiting.
     */
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wk-read");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Linked map and sets keep conversations and ids in the order they were first marked; marking
     * the same mid twice stores it once.
     */
    private final Map<String, Set<Long>> mPending = new LinkedHashMap<String, Set<Long>>();
    /**
     * True from the scheduling of a flush until that flush takes the batch, so only one timer is
     * pending at a time.
     */
    private boolean mScheduled;

    public static MessageReadTask getInstance() {
        return sInstance;
    }

    public synchronized void addMessage(String cid, long mid) {
        Set<Long> mids = mPending.get(cid);
        if (mids == null) {
            mids = new LinkedHashSet<Long>();
            mPending.put(cid, mids);
        }
        mids.add(mid);
        // E.g. marks at 0 ms and 100 ms: the first schedules the flush for 300 ms, the second only
        // joins the set.
        if (!mScheduled) {
            mScheduled = true;
            mTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Drops the marks not sent yet (the account changed). */
    public synchronized void reset() {
        mPending.clear();
    }

    private void flush() {
        Map<String, Set<Long>> batch;
        synchronized (this) {
            // Copy then clear under the lock, so the RPCs run without holding it and new marks go
            // into the emptied map.
            batch = new LinkedHashMap<String, Set<Long>>(mPending);
            mPending.clear();
            // Cleared here, so the next addMessage schedules a new flush.
            mScheduled = false;
        }
        for (Map.Entry<String, Set<Long>> e : batch.entrySet()) {
            List<Long> mids = new ArrayList<Long>(e.getValue());
            IMModule.getInstance().getMessageRpc().read(e.getKey(), mids, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onException(String code, String reason) {
                }

                @Override
                public void onProgress(Void data, int progress) {
                }
            });
        }
    }
}
