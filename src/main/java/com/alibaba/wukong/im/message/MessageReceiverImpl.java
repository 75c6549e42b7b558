/*
 * Holds a receiver's open id and read status, both fixed at construction, behind the
 * MessageReceiver interface; MessageRpc builds these from the server's receiver models.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;

/** A member a message went to, and its read status. */
class MessageReceiverImpl implements MessageReceiver {

    private final long mOpenId;
    private final Message.ReadStatus mStatus;

    MessageReceiverImpl(long openId, Message.ReadStatus status) {
        mOpenId = openId;
        mStatus = status;
    }

    @Override
    public long openId() {
        return mOpenId;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return mStatus;
    }
}
