/*
 * Wraps the MessageI service: each public call passes its arguments, or a MessageImpl turned into
 * a model, with an RPCRequestHandler whose convertDo maps the answer for the caller's Callback.
 * fromModel and toModel convert between MessageModel and MessageImpl; plain passes the answer
 * through unchanged, message builds a MessageImpl in a given conversation, and receivers builds
 * MessageReceiver lists. The service proxy is taken from ServiceFactory on each call.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.MessageI;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageReceiverModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.base.RPCRequestHandler;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message RPCs, and the conversion between the server's message model and MessageImpl.
 */
public class MessageRpc {

    private static MessageI service() {
        return ServiceFactory.get(MessageI.class);
    }

    /** A message the server answered with, as the copy it is in the given conversation. */
    public MessageImpl fromModel(MessageModel model, ConversationImpl conversation) {
        MessageImpl m = MessageImpl.newInstance();
        m.mMid = Utils.longValue(model.mid);
        // With no conversation given, the conversation cache's object for the model's cid is used,
        // as the sync handler relies on.
        m.mConversation = conversation != null ? conversation
                : IMModule.getInstance().getConversationCache().objectFor(model.cid);
        // No local path: a message from the server has only its url.
        m.mMessageContent = new MessageContentImpl(Utils.intValue(model.contentType), model.text, model.url, null);
        m.mSenderId = Utils.longValue(model.senderId);
        m.mCreatedAt = Utils.longValue(model.createdAt);
        // A missing local id is stored as an empty string, not null.
        m.mLocalId = model.localId == null ? "" : model.localId;
        // The map is copied, so later changes to the model's map don't reach the message.
        m.mExtension = model.extension == null ? null : new HashMap<String, String>(model.extension);
        m.mAtOpenIds = model.atOpenIds;
        m.mUnreadCount = Utils.intValue(model.unreadCount);
        m.mTotalCount = Utils.intValue(model.totalCount);
        m.mRecallStatus = Utils.intValue(model.recallStatus);
        // Every message built from a server model counts as sent and normal.
        m.mMessageStatus = Message.MessageStatus.SENT;
        m.mMessageType = Message.MessageType.NORMAL;
        // The sender is compared with the signed-in uid: e.g. uid 7 and senderId 7 give SELF and
        // read, senderId 8 gives OTHER and unread.
        boolean mine = m.mSenderId == IMContext.getInstance().getUid();
        m.mCreatorType = mine ? Message.CreatorType.SELF : Message.CreatorType.OTHER;
        m.mIsRead = mine;
        return m;
    }

    /** The model of a message to send into the conversation cid (its own when cid is null). */
    public MessageModel toModel(MessageImpl message, String cid) {
        MessageModel model = new MessageModel();
        // An explicit cid wins, else the message's own conversation id; with neither, the model's
        // cid stays null.
        model.cid = cid != null ? cid : message.mConversation == null ? null : message.mConversation.conversationId();
        model.contentType = message.mMessageContent.type();
        model.text = message.mMessageContent.text();
        model.url = message.mMessageContent.url();
        model.localId = message.mLocalId;
        // The extension map is the message's own map, not a copy.
        model.extension = message.mExtension;
        model.atOpenIds = message.mAtOpenIds;
        return model;
    }

    private <T> RPCRequestHandler<T, T> plain(Callback<T> callback) {
        return new RPCRequestHandler<T, T>(callback) {
            @Override
            public T convertDo(T rpcDo) {
                return rpcDo;
            }
        };
    }

    private RPCRequestHandler<MessageModel, MessageImpl> message(final Callback<MessageImpl> callback, final ConversationImpl conversation) {
        return new RPCRequestHandler<MessageModel, MessageImpl>(callback) {
            @Override
            public MessageImpl convertDo(MessageModel rpcDo) {
                // A null answer reaches the callback as null rather than a converted message.
                return rpcDo == null ? null : fromModel(rpcDo, conversation);
            }
        };
    }

    private RPCRequestHandler<List<MessageReceiverModel>, List<MessageReceiver>> receivers(Callback<List<MessageReceiver>> callback) {
        return new RPCRequestHandler<List<MessageReceiverModel>, List<MessageReceiver>>(callback) {
            @Override
            public List<MessageReceiver> convertDo(List<MessageReceiverModel> rpcDo) {
                List<MessageReceiver> out = new ArrayList<MessageReceiver>();
                // A null list yields an empty list, never null.
                if (rpcDo != null) {
                    for (MessageReceiverModel m : rpcDo) {
                        // A readStatus of 1 reads as READ, any other value as UNREAD.
                        out.add(new MessageReceiverImpl(Utils.longValue(m.openId),
                                Utils.intValue(m.readStatus) == 1 ? Message.ReadStatus.READ : Message.ReadStatus.UNREAD));
                    }
                }
                return out;
            }
        };
    }

    public void sendMessage(MessageImpl message, Callback<MessageImpl> callback) {
        // The server's answer is converted into the message's own conversation.
        service().send(toModel(message, null), message(callback, message.mConversation));
    }

    public void forward(MessageImpl message, String cid, Callback<MessageImpl> callback) {
        // The forwarded copy belongs to the cache's conversation for the target cid; if that
        // lookup gives null, fromModel falls back to objectFor on the model's cid.
        service().forward(message.mMid, cid, message(callback, IMModule.getInstance().getConversationCache().queryByCid(cid)));
    }

    public void removeMessages(List<Long> mids, Callback<Void> callback) {
        service().remove(mids, plain(callback));
    }

    public void updateMemberTag(long mid, long tag, List<Long> openIds, Callback<Void> callback) {
        service().updateMemberTag(mid, tag, openIds, plain(callback));
    }

    public void updateExtension(long mid, Map<String, String> extension, Callback<Void> callback) {
        service().updateExtension(mid, extension, plain(callback));
    }

    public void updatePrivateExtension(long mid, String key, String value, Callback<Void> callback) {
        service().updatePrivateExtension(mid, key, value, plain(callback));
    }

    public void getUnreadMembers(long mid, Callback<List<MessageReceiver>> callback) {
        service().getUnreadMembers(mid, receivers(callback));
    }

    public void listMemberReadStatus(String cursor, long mid, Callback<List<MessageReceiver>> callback) {
        service().listMemberReadStatus(cursor, mid, receivers(callback));
    }

    public void recallMessage(long mid, Callback<Void> callback) {
        service().recall(mid, plain(callback));
    }

    /**
     * Sent by MessageReadTask, one call per conversation in a batch.
     */
    public void read(String cid, List<Long> mids, Callback<Void> callback) {
        service().read(cid, mids, plain(callback));
    }
}
