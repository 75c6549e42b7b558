package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told of conversations this user joined or lost.
 */
public interface ConversationListener {

    void onAdded(List<Conversation> list);

    void onRemoved(List<Conversation> list);
}
