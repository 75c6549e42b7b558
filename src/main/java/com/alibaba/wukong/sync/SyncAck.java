package com.alibaba.wukong.sync;

import com.alibaba.wukong.auth.SyncMergeTracker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One handler's answer to a batch of synced data. It registers with its tracker when made, so
 * the tracker waits for it.
 */
public class SyncAck {

    private static final AtomicLong sIds = new AtomicLong();

    private final long mUuid = sIds.incrementAndGet();
    private final SyncMergeTracker mTracker;
    private String mTag;

    public SyncAck(SyncMergeTracker tracker) {
        this(tracker, null);
    }

    public SyncAck(SyncMergeTracker tracker, String tag) {
        mTracker = tracker;
        mTag = tag;
        tracker.registerAck(this);
    }

    public long uuid() {
        return mUuid;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void success() {
        mTracker.handleAck(this);
    }

    public void failed(String reason) {
        mTracker.handleAckFailure(this, reason);
    }
}
