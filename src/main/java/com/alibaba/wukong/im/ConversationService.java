package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * The signed-in user's conversations.
 */
public interface ConversationService {

    /** Creates a conversation with this user and the given members, and sends firstMessage in it. */
    void createConversation(Callback<Conversation> callback, String title, String icon, Message firstMessage,
                            int type, Long... openIds);

    void addConversationListener(ConversationListener listener);

    void addConversationChangeListener(ConversationChangeListener listener);
}
