/*
 * Receives conversation records of sync type 1 and brings the conversation cache up to date. For
 * each record it reads the cached state, saves the new one, and sorts the result into added and
 * removed lists. It then announces both lists and acknowledges the batch. Every record is cast to
 * ConversationModel, the model type given for any object type.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes conversations from down-sync: new ones are cached and announced, removed ones marked and
 * announced.
 */
public class ConversationSyncHandler implements SyncDataHandler<Object> {

    public static final int TYPE_CONVERSATION = 1;

    @Override
    public TypeFilter getTypeFilter() {
        return new TypeFilter(TYPE_CONVERSATION);
    }

    @Override
    public Type getModelType(int objectType) {
        return ConversationModel.class;
    }

    @Override
    public void onReceived(List<Object> data, SyncAck ack) {
        List<Conversation> added = new ArrayList<Conversation>();
        List<Conversation> removed = new ArrayList<Conversation>();
        ConversationCache cache = IMModule.getInstance().getConversationCache();
        for (Object o : data) {
            ConversationImpl conversation = ConversationImpl.fromModel((ConversationModel) o);
            ConversationImpl known = cache.queryByCid(conversation.conversationId());
            // Read before save, because save overwrites the cached status.
            boolean wasInUse = known != null && known.status() == Conversation.ConversationStatus.NORMAL;
            boolean isNew = cache.save(conversation);
            // Example: a cached NORMAL conversation arriving as REMOVED is announced as removed.
            // One that was unknown or already REMOVED is saved but not announced.
            if (conversation.status() == Conversation.ConversationStatus.REMOVED) {
                if (wasInUse) {
                    removed.add(cache.queryByCid(conversation.conversationId()));
                }
            } else if (isNew) {
                added.add(cache.queryByCid(conversation.conversationId()));
            }
        }
        // Empty lists post nothing.
        ConversationEventPoster.onAdded(added);
        ConversationEventPoster.onRemoved(removed);
        // Acknowledged only after every record is saved; an exception earlier in the loop leaves
        // the batch unacknowledged.
        ack.success();
    }
}
