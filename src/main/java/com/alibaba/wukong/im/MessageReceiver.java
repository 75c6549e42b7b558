package com.alibaba.wukong.im;

/**
 * A member a message was sent to, and whether they read it.
 */
public interface MessageReceiver {

    long openId();

    Message.ReadStatus readStatus();
}
