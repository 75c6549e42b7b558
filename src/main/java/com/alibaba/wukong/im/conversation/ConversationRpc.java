/*
 * Sends conversation requests to the server through the client ServiceFactory returns for
 * ConversationI, and hands the answer to the caller's callback.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.ConversationI;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.im.base.RPCRequestHandler;
import com.laiwang.idl.client.ServiceFactory;

import java.util.List;

/**
 * The conversation RPCs.
 */
public class ConversationRpc {

    /** Creates the conversation; the answer carries it and, when first was given, its first message. */
    public void create(String title, String icon, int type, List<Long> members, MessageModel first,
                       Callback<ConversationModel> callback) {
        // The handler wraps the callback; convertDo passes the server's model on unchanged, so the
        // callback receives the ConversationModel itself.
        ServiceFactory.get(ConversationI.class).create(title, icon, type, members, first,
                new RPCRequestHandler<ConversationModel, ConversationModel>(callback) {
                    @Override
                    public ConversationModel convertDo(ConversationModel rpcDo) {
                        return rpcDo;
                    }
                });
    }
}
