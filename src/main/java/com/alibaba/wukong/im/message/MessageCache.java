/*
 * Keeps the signed-in user's messages in two layers. One is a table of MessageEntry rows reached
 * through EntryStore. The other is mLive, an access-ordered map of at most 500 message objects
 * keyed by message id. Reads check mLive first; otherwise toMessage rebuilds the object from its
 * row and makes it live, so while an id stays in mLive every caller shares one object and later
 * edits reach it. Writes change the row first and the object only when the row write succeeds.
 * Sent messages move from their own id to the server's id through updateSentResult.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.idl.im.models.MessageStatusModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.EntryStore;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's messages: rows in the user's database, and the message objects handed out
 * (the latest ones are kept, so that changes reach the objects the app holds).
 */
public class MessageCache {

    /**
     * When a put leaves mLive with 501 entries, the least recently used one is dropped. That
     * message is rebuilt from its row, as a new object, the next time it is queried.
     */
    private static final int LIVE_MAX = 500;

    private final EntryStore<MessageEntry> mStore = new EntryStore<MessageEntry>(MessageEntry.class);
    /**
     * With access order set to true, get counts as use as well as put. The map is wrapped by
     * Collections.synchronizedMap, which locks on the wrapper itself; toMessage relies on that
     * lock.
     */
    private final Map<Long, MessageImpl> mLive = Collections.synchronizedMap(new LinkedHashMap<Long, MessageImpl>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, MessageImpl> eldest) {
            return size() > LIVE_MAX;
        }
    });

    public void insert(String cid, MessageImpl message) throws WKException {
        // The object becomes live only after its row is stored. A false result or a
        // RuntimeException from the store becomes a WKException and leaves mLive unchanged.
        try {
            if (!mStore.replace(toEntry(cid, message))) {
                throw new WKException("no database to store the message in", null);
            }
        } catch (RuntimeException e) {
            throw new WKException("message not stored", e);
        }
        mLive.put(message.mMid, message);
    }

    /**
     * The message sent under oldMid came back from the server: the object sent (if still held)
     * takes the server's id, time, sender and counts, and is stored under the new id.
     */
    public synchronized boolean updateSentResult(String cid, long oldMid, MessageImpl server) {
        // The old id leaves both layers first, so afterwards the message exists only under the
        // server's id.
        MessageImpl sent = mLive.remove(oldMid);
        mStore.delete("mid=?", Long.toString(oldMid));
        MessageImpl kept = server;
        // When the sent object is still live, it takes the server's values in place and is stored
        // instead of server, so the reference the app holds stays current. server takes its local
        // id so that both copies agree.
        if (sent != null) {
            sent.mMid = server.mMid;
            sent.mCreatedAt = server.mCreatedAt;
            sent.mSenderId = server.mSenderId;
            sent.mMessageStatus = Message.MessageStatus.SENT;
            sent.mCreatorType = server.mCreatorType;
            sent.mIsRead = server.mIsRead;
            sent.mUnreadCount = server.mUnreadCount;
            sent.mTotalCount = server.mTotalCount;
            sent.mSentLocalTime = server.mSentLocalTime;
            // The server's URL is copied only when the sent content is a MessageContentImpl.
            if (sent.mMessageContent instanceof MessageContentImpl) {
                ((MessageContentImpl) sent.mMessageContent).mUrl = server.mMessageContent.url();
            }
            server.mLocalId = sent.mLocalId;
            kept = sent;
        }
        // Returns false when the row under the new id is not written; in that case nothing is made
        // live.
        if (!mStore.replace(toEntry(cid, kept))) {
            return false;
        }
        mLive.put(kept.mMid, kept);
        return true;
    }

    /** Stores a message created here together with the copy the server answered with. */
    public void saveSent(String cid, MessageImpl local, MessageImpl server) {
        // local takes the server's conversation before it is stored. When insert fails, the method
        // returns and the server copy is not stored either. Otherwise updateSentResult moves local
        // from its own mMid to the server's id.
        local.mConversation = server.mConversation;
        try {
            insert(cid, local);
        } catch (WKException e) {
            return;
        }
        updateSentResult(cid, local.mMid, server);
    }

    /** Stores a message from the server; false when it is already stored. */
    boolean saveReceived(MessageImpl message) {
        String cid = message.mConversation.conversationId();
        // A mid already in either layer counts as stored, so a message received twice is stored
        // once.
        if (queryByMid(cid, message.mMid) != null) {
            return false;
        }
        try {
            insert(cid, message);
            return true;
        } catch (WKException e) {
            return false;
        }
    }

    public MessageImpl queryByMid(String cid, long mid) {
        // The cid argument plays no part: the id alone finds the object or the row. A row found is
        // turned into an object by toMessage, which also makes it live.
        MessageImpl live = mLive.get(mid);
        if (live != null) {
            return live;
        }
        MessageEntry entry = mStore.queryOne("mid=?", Long.toString(mid));
        return entry == null ? null : toMessage(entry);
    }

    public boolean updateUnreadCount(String cid, MessageImpl message, final int unread, final int total) {
        // Only the row changes. The object's counts are left as they are, and no event is posted.
        return edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.unreadCount = unread;
                e.totalCount = total;
            }
        });
    }

    public void updateLocalExtras(String cid, MessageImpl message, Map<String, String> extras) {
        // Copied, so later changes to the caller's map reach neither the row nor the object. The
        // object takes the copy only after the row is updated, and no event is posted.
        final Map<String, String> copy = extras == null ? null : new HashMap<String, String>(extras);
        if (edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.localExtras = json(copy);
            }
        })) {
            message.mLocalExtras = copy;
        }
    }

    // The changes below and those from down-sync announce a message once: whichever comes first.
    public synchronized void updatePrivateTag(String cid, MessageImpl message, final long tag) {
        // An equal tag skips both the row write and the event. The field is set only after the row
        // update succeeds.
        if (message.mPrivateTag != tag && edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.privateTag = tag;
            }
        })) {
            message.mPrivateTag = tag;
            MessageEventPoster.onChanged(message);
        }
    }

    public synchronized void updateExtension(String cid, MessageImpl message, Map<String, String> extension) {
        final Map<String, String> copy = extension == null ? null : new HashMap<String, String>(extension);
        // Two null maps count as equal; otherwise the maps are compared with equals.
        if (!(message.mExtension == null ? copy == null : message.mExtension.equals(copy)) && edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.extension = json(copy);
            }
        })) {
            message.mExtension = copy;
            MessageEventPoster.onChanged(message);
        }
    }

    public synchronized void updatePrivateExtension(String cid, MessageImpl message, String key, String value) {
        // Example: with a private extension of {a=1}, putting a=1 gives an equal copy and does
        // nothing, while a=2 writes the row and posts onChanged. A null map starts from an empty
        // one.
        final Map<String, String> copy = message.mPrivateExtension == null
                ? new HashMap<String, String>() : new HashMap<String, String>(message.mPrivateExtension);
        copy.put(key, value);
        if (!copy.equals(message.mPrivateExtension) && edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.privateExtension = json(copy);
            }
        })) {
            message.mPrivateExtension = copy;
            MessageEventPoster.onChanged(message);
        }
    }

    public synchronized void updateRecallStatus(String cid, MessageImpl message, final int status) {
        if (message.mRecallStatus != status && edit(message, new EntryChange() {
            @Override
            public void apply(MessageEntry e) {
                e.recallStatus = status;
            }
        })) {
            message.mRecallStatus = status;
            MessageEventPoster.onChanged(message);
        }
    }

    public void remove(String cid, MessageImpl message) {
        mLive.remove(message.mMid);
        if (mStore.delete("mid=?", Long.toString(message.mMid))) {
            MessageEventPoster.onRemoved(Collections.<Message>singletonList(message));
        }
    }

    /**
     * Applies a change from the server to the message it names; the message, or null when it is
     * not stored or the change changes nothing. A removed message is deleted.
     */
    synchronized MessageImpl applyStatus(final MessageStatusModel change) {
        // A null mid is looked up as 0.
        MessageImpl m = queryByMid(change.cid, change.mid == null ? 0 : change.mid);
        if (m == null) {
            return null;
        }
        // A removed message leaves both layers and is returned; no event is posted here.
        if (Boolean.TRUE.equals(change.removed)) {
            mLive.remove(m.mMid);
            mStore.delete("mid=?", Long.toString(m.mMid));
            return m;
        }
        boolean changed = false;
        // A null field in the change means no change to that field. Example: an unreadCount of 3
        // against a current 3 changes nothing.
        if (change.unreadCount != null && change.unreadCount != m.mUnreadCount) {
            m.mUnreadCount = change.unreadCount;
            changed = true;
        }
        if (change.recallStatus != null && change.recallStatus != m.mRecallStatus) {
            m.mRecallStatus = change.recallStatus;
            changed = true;
        }
        if (change.extension != null && !change.extension.equals(m.mExtension)) {
            m.mExtension = new HashMap<String, String>(change.extension);
            changed = true;
        }
        if (change.privateExtension != null && !change.privateExtension.equals(m.mPrivateExtension)) {
            m.mPrivateExtension = new HashMap<String, String>(change.privateExtension);
            changed = true;
        }
        if (change.privateTag != null && change.privateTag != m.mPrivateTag) {
            m.mPrivateTag = change.privateTag;
            changed = true;
        }
        if (change.read != null && change.read != m.mIsRead) {
            m.mIsRead = change.read;
            changed = true;
        }
        // Returns null, as it does for an unknown message, when no field differs.
        if (!changed) {
            return null;
        }
        // Rewrites the whole row from the object, using the object's conversation id rather than
        // change.cid.
        mStore.replace(toEntry(m.mConversation.conversationId(), m));
        return m;
    }

    /** The conversation's newest stored message, or null. */
    public MessageImpl queryLatest(String cid) {
        // Rows are ordered by created_at and then by mid, so the last id is the newest, with ties
        // in time broken by the larger mid.
        List<Long> mids = orderedMids(cid, null);
        return mids.isEmpty() ? null : queryByMid(cid, mids.get(mids.size() - 1));
    }

    /**
     * How many messages (of the creator type, when given) lie from message to other in the
     * conversation's order; 0 when either is not stored.
     */
    public int compareOffset(String cid, MessageImpl message, Message other, Message.CreatorType type) {
        List<Long> mids = orderedMids(cid, type);
        int from = mids.indexOf(message.mMid);
        int to = mids.indexOf(other.messageId());
        // Example: ordered ids [10, 20, 30], with message 10 and other 30, give 2; reversed they
        // give -2.
        return from < 0 || to < 0 ? 0 : to - from;
    }

    /**
     * The message offset places (of the creator type, when given) from message. Past either end it
     * is null, or, with isContinued, the message at that end.
     */
    public Message getOffsetMessage(String cid, MessageImpl message, int offset, Message.CreatorType type,
                                    boolean isContinued) {
        List<Long> mids = orderedMids(cid, type);
        int from = mids.indexOf(message.mMid);
        if (from < 0) {
            return null;
        }
        // Example: ordered ids [10, 20, 30], starting at 20 with offset 5, give index 6. That is
        // null, or with isContinued the message 30.
        int at = from + offset;
        if (at < 0 || at >= mids.size()) {
            if (!isContinued || mids.isEmpty()) {
                return null;
            }
            at = at < 0 ? 0 : mids.size() - 1;
        }
        return queryByMid(cid, mids.get(at));
    }

    private List<Long> orderedMids(String cid, Message.CreatorType type) {
        // Each call reads every row of the conversation. SELF keeps rows whose sender is the
        // signed-in user, and OTHER keeps all the rest.
        long uid = IMContext.getInstance().getUid();
        List<Long> mids = new ArrayList<Long>();
        for (MessageEntry e : mStore.query("cid=?", "created_at, mid", cid)) {
            if (type == null || (type == Message.CreatorType.SELF) == (e.senderId == uid)) {
                mids.add(e.mid);
            }
        }
        return mids;
    }

    public void clear() {
        // Only the objects are dropped; the rows stay and are rebuilt on the next query.
        mLive.clear();
    }

    /** A change to a message's row. */
    private interface EntryChange {
        void apply(MessageEntry e);
    }

    /** Edits the message's row; false when it is not stored. */
    private boolean edit(MessageImpl message, EntryChange change) {
        // The change is applied to a freshly read row, which is then written back. The result is
        // false when there is no row or the update reports false.
        MessageEntry entry = mStore.queryOne("mid=?", Long.toString(message.mMid));
        if (entry == null) {
            return false;
        }
        change.apply(entry);
        return mStore.update(entry, "mid=?", Long.toString(message.mMid));
    }

    private MessageEntry toEntry(String cid, MessageImpl m) {
        MessageEntry e = new MessageEntry();
        e.cid = cid;
        e.mid = m.mMid;
        e.createdAt = m.mCreatedAt;
        e.localId = m.mLocalId;
        e.senderId = m.mSenderId;
        // With no content, the content columns keep the new entry's defaults.
        if (m.mMessageContent != null) {
            e.contentType = m.mMessageContent.type();
            e.text = m.mMessageContent.text();
            e.url = m.mMessageContent.url();
            e.localPath = m.mMessageContent.localPath();
        }
        // Stored as an ordinal and read back through values(), so reordering the MessageStatus
        // constants changes what stored rows mean.
        e.status = m.mMessageStatus.ordinal();
        e.unreadCount = m.mUnreadCount;
        e.totalCount = m.mTotalCount;
        e.isRead = m.mIsRead;
        e.privateTag = m.mPrivateTag;
        e.extension = json(m.mExtension);
        e.privateExtension = json(m.mPrivateExtension);
        e.localExtras = json(m.mLocalExtras);
        // Long keys are written as strings through String.valueOf, and toMessage parses them back
        // with Long.parseLong.
        e.atOpenIds = json(m.mAtOpenIds);
        e.recallStatus = m.mRecallStatus;
        e.sentLocalTime = m.mSentLocalTime;
        return e;
    }

    private MessageImpl toMessage(MessageEntry e) {
        MessageImpl m = MessageImpl.newInstance();
        m.mMid = e.mid;
        m.mConversation = IMModule.getInstance().getConversationCache().objectFor(e.cid);
        m.mCreatedAt = e.createdAt;
        // A null local id becomes an empty string.
        m.mLocalId = e.localId == null ? "" : e.localId;
        m.mSenderId = e.senderId;
        m.mMessageContent = new MessageContentImpl(e.contentType, e.text, e.url, e.localPath);
        m.mMessageStatus = Message.MessageStatus.values()[e.status];
        // Every rebuilt message has type NORMAL. Its creator type is not stored but worked out
        // from whether the sender is the signed-in user.
        m.mMessageType = Message.MessageType.NORMAL;
        m.mCreatorType = e.senderId == IMContext.getInstance().getUid() ? Message.CreatorType.SELF : Message.CreatorType.OTHER;
        m.mUnreadCount = e.unreadCount;
        m.mTotalCount = e.totalCount;
        m.mIsRead = e.isRead;
        m.mPrivateTag = e.privateTag;
        m.mExtension = map(e.extension);
        m.mPrivateExtension = map(e.privateExtension);
        m.mLocalExtras = map(e.localExtras);
        Map<String, String> at = map(e.atOpenIds);
        if (at != null) {
            m.mAtOpenIds = new HashMap<Long, String>();
            for (Map.Entry<String, String> a : at.entrySet()) {
                m.mAtOpenIds.put(Long.parseLong(a.getKey()), a.getValue());
            }
        }
        m.mRecallStatus = e.recallStatus;
        m.mSentLocalTime = e.sentLocalTime;
        // A message that another thread made live meanwhile stays the one object for its id.
        synchronized (mLive) {
            // Holding the wrapper's own lock makes this get and put a single step with respect to
            // every other call on mLive.
            MessageImpl live = mLive.get(m.mMid);
            if (live != null) {
                return live;
            }
            mLive.put(m.mMid, m);
        }
        return m;
    }

    private static String json(Map<?, String> map) {
        if (map == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<?, String> e : map.entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
        } catch (JSONException e) {
            // A JSONException is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    private static Map<String, String> map(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSON null value becomes a null entry. A string that does not parse gives a
                // null map, the same result as a null column.
                map.put(key, o.isNull(key) ? null : o.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
