/*
 * Holds a relation fixed at construction: the other user's open id, the status and a tag, returned
 * exactly as given.
 */
package com.alibaba.wukong.im;

/**
 * A relation as the server gave it.
 */
public class FollowImpl implements Follow {

    final long mOpenId;
    final FollowStatus mStatus;
    final long mTag;

    /**
     * Status is stored as passed, null included.
     */
    public FollowImpl(long openId, FollowStatus status, long tag) {
        mOpenId = openId;
        mStatus = status;
        mTag = tag;
    }

    @Override
    public long openId() {
        return mOpenId;
    }

    @Override
    public FollowStatus status() {
        return mStatus;
    }

    @Override
    public long tag() {
        return mTag;
    }
}
