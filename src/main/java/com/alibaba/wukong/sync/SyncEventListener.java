package com.alibaba.wukong.sync;

/**
 * Told when the client is too far behind for diffs: it must reload what it keeps, then answer
 * the ack.
 */
public interface SyncEventListener {

    void onTooLong2(SyncAck ack);
}
