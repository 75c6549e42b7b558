/*
 * Holds one process-wide instance of each IM cache and RPC helper, built when the class loads and
 * returned by getters, so every caller shares the same objects.
 */
package com.alibaba.wukong.im.context;

import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageRpc;
import com.alibaba.wukong.im.relation.FollowCache;
import com.alibaba.wukong.im.relation.FollowRpc;

/**
 * The IM module's caches and RPCs.
 */
public class IMModule {

    private static IMModule sInstance = new IMModule();

    private final MessageRpc mMessageRpc = new MessageRpc();
    private final MessageCache mMessageCache = new MessageCache();
    private final ConversationRpc mConversationRpc = new ConversationRpc();
    /**
     * Building this cache creates its EntryStore, which registers the conversation table with
     * IMContext, so each user's database makes that table when opened.
     */
    private final ConversationCache mConversationCache = new ConversationCache();
    private final UserCache mUserCache = new UserCache();
    private final FollowRpc mFollowRpc = new FollowRpc();
    private final FollowCache mFollowCache = new FollowCache();

    /**
     * Always the same instance; nothing here replaces it, so cache contents outlive an account
     * switch unless their clear methods run.
     */
    public static IMModule getInstance() {
        return sInstance;
    }

    public MessageRpc getMessageRpc() {
        return mMessageRpc;
    }

    public MessageCache getMessageCache() {
        return mMessageCache;
    }

    public ConversationRpc getConversationRpc() {
        return mConversationRpc;
    }

    public ConversationCache getConversationCache() {
        return mConversationCache;
    }

    public UserCache getUserCache() {
        return mUserCache;
    }

    public FollowRpc getFollowRpc() {
        return mFollowRpc;
    }

    public FollowCache getFollowCache() {
        return mFollowCache;
    }
}
