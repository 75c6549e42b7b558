package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.List;

/**
 * A conversation of the signed-in user.
 */
public interface Conversation extends Serializable {

    /** Whether a conversation can be used. */
    enum ConversationStatus {
        NORMAL, REMOVED
    }

    String conversationId();

    ConversationStatus status();

    String title();

    String icon();

    int type();

    List<Long> members();

    Message latestMessage();
}
