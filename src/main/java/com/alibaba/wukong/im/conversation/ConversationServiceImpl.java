/*
 * Makes conversations for the app: it checks the input, calls the server, caches the result and
 * announces it to listeners. createConversation runs the request on the IM executor through an
 * IMTask. On success, saveCreated turns the answer into a cached ConversationImpl, stores the
 * first message under the server's id, and tells ConversationListener instances when the
 * conversation is new to the cache. The listener methods only pass registrations on to
 * ConversationEventPoster, whose static lists all instances share. One eager instance is shared
 * through getInstance.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conversations: created on the server, cached on the device, announced to listeners.
 */
public class ConversationServiceImpl implements ConversationService {

    private static final ConversationServiceImpl sInstance = new ConversationServiceImpl();

    public static ConversationServiceImpl getInstance() {
        return sInstance;
    }

    @Override
    public void createConversation(Callback<Conversation> callback, final String title, final String icon,
                                   final Message firstMessage, final int type, Long... openIds) {
        // Returns at once when isLogin reports no signed-in user; isLogin is given the callback.
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        // For example, no ids, or a first message of some other Message implementation, fails with
        // 101002. A first message must be a MessageImpl because it is cast to one below.
        if (openIds == null || openIds.length == 0 || (firstMessage != null && !(firstMessage instanceof MessageImpl))) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
            return;
        }
        final List<Long> members = new ArrayList<Long>();
        // Copies the varargs into a list of its own before the task runs on another thread.
        Collections.addAll(members, openIds);
        new IMTask<Void, ConversationImpl>(callback, true, IMContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, final Callback<ConversationImpl> listener) {
                IMModule.getInstance().getConversationRpc().create(title, icon, type, members,
                        firstMessage == null ? null : IMModule.getInstance().getMessageRpc().toModel((MessageImpl) firstMessage, null),
                        new Callback<ConversationModel>() {
                            @Override
                            public void onSuccess(ConversationModel model) {
                                // Runs in the RPC callback. The conversation is cached and
                                // announced before the task's listener gets the result.
                                listener.onSuccess(saveCreated(model, (MessageImpl) firstMessage));
                            }

                            @Override
                            public void onException(String code, String reason) {
                                listener.onException(code, reason);
                            }

                            @Override
                            public void onProgress(ConversationModel data, int progress) {
                            }
                        });
            }
        }.start();
    }

    /** Caches the new conversation and its first message, and tells the listeners. */
    private ConversationImpl saveCreated(ConversationModel model, MessageImpl first) {
        ConversationCache cache = IMModule.getInstance().getConversationCache();
        ConversationImpl conversation = ConversationImpl.fromModel(model);
        // save's result says whether the conversation is new to the cache; it decides below
        // whether onAdded is sent.
        boolean added = cache.save(conversation);
        // Read back from the cache, so the caller and the listeners get what queryByCid holds for
        // this id, not the object just built.
        conversation = cache.queryByCid(conversation.conversationId());
        // Only when a first message was sent and the server answered with one.
        if (first != null && model.lastMessage != null) {
            MessageImpl sent = IMModule.getInstance().getMessageRpc().fromModel(model.lastMessage, conversation);
            // Stores the local message and moves it to the server's id, so the object the app
            // holds becomes the stored one.
            IMModule.getInstance().getMessageCache().saveSent(conversation.conversationId(), first, sent);
            // first has by now taken the server's id from saveSent.
            cache.updateLastMessage(conversation.conversationId(), first);
        }
        // A conversation that was already cached is returned but not announced again.
        if (added) {
            ConversationEventPoster.onAdded(Collections.<Conversation>singletonList(conversation));
        }
        return conversation;
    }

    @Override
    public void addConversationListener(ConversationListener listener) {
        ConversationEventPoster.addListener(listener);
    }

    @Override
    public void addConversationChangeListener(ConversationChangeListener listener) {
        ConversationEventPoster.addChangeListener(listener);
    }
}
