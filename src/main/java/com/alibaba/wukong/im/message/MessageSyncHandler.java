/*
 * Receives down-sync batches of two object types, 2 for messages and 3 for status changes, with
 * getModelType telling the parser which model class each one is. New messages are converted with
 * fromModel, stored, and made their conversation's last message; status changes are applied
 * through the message cache and sorted into changed or removed. The three lists are posted after
 * the whole batch, then the batch is acknowledged.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageStatusModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes messages and their changes from down-sync: new ones are stored and announced (and become
 * their conversation's latest), changes are applied and announced.
 */
public class MessageSyncHandler implements SyncDataHandler<Object> {

    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_MESSAGE_STATUS = 3;

    @Override
    public TypeFilter getTypeFilter() {
        return new TypeFilter(TYPE_MESSAGE, TYPE_MESSAGE_STATUS);
    }

    @Override
    public Type getModelType(int objectType) {
        // Any type other than 2 maps to the status model; the filter only lets 2 and 3 through.
        return objectType == TYPE_MESSAGE ? MessageModel.class : MessageStatusModel.class;
    }

    @Override
    public void onReceived(List<Object> data, SyncAck ack) {
        MessageCache cache = IMModule.getInstance().getMessageCache();
        List<Message> added = new ArrayList<Message>();
        List<Message> changed = new ArrayList<Message>();
        List<Message> removed = new ArrayList<Message>();
        for (Object o : data) {
            if (o instanceof MessageModel) {
                MessageImpl m = IMModule.getInstance().getMessageRpc().fromModel((MessageModel) o, null);
                // Only messages saveReceived returns true for are announced and become the
                // conversation's latest; the others are skipped.
                if (cache.saveReceived(m)) {
                    added.add(m);
                    // m.mConversation comes from the conversation cache, since fromModel was given
                    // null.
                    IMModule.getInstance().getConversationCache().updateLastMessage(m.mConversation.conversationId(), m);
                }
            } else {
                MessageStatusModel change = (MessageStatusModel) o;
                // A null result is skipped; otherwise the change's removed flag decides which list
                // the message joins.
                MessageImpl m = cache.applyStatus(change);
                if (m != null) {
                    (Boolean.TRUE.equals(change.removed) ? removed : changed).add(m);
                }
            }
        }
        MessageEventPoster.onAdded(added, MessageListener.DataType.SYNC);
        MessageEventPoster.onChanged(changed);
        MessageEventPoster.onRemoved(removed);
        // Acknowledged right after posting, which only queues UI tasks, so listeners may not have
        // run yet.
        ack.success();
    }
}
