package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.laiwang.idl.client.BaseRequestHandler;

import java.util.List;

/**
 * Conversations on the server, under "/r/ConversationI/&lt;method&gt;".
 */
public interface ConversationI {

    /** Creates a conversation of the caller and members; first, if given, is its first message. */
    void create(String title, String icon, Integer type, List<Long> members, MessageModel first,
                BaseRequestHandler<ConversationModel> handler);
}
