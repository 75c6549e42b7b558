package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.context.EntryStore;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in user's conversations: rows in the user's database, and the objects handed out
 * (kept so that changes reach them).
 */
public class ConversationCache {

    private final EntryStore<ConversationEntry> mStore = new EntryStore<ConversationEntry>(ConversationEntry.class);
    private final Map<String, ConversationImpl> mLive = new ConcurrentHashMap<String, ConversationImpl>();
    /** Bare objects handed out for conversations not stored yet; they take the details when saved. */
    private final Map<String, ConversationImpl> mPending = new HashMap<String, ConversationImpl>();

    /** Stores the conversation; true when it was not known before. */
    public synchronized boolean save(ConversationImpl conversation) {
        ConversationImpl known = queryByCid(conversation.mCid);
        if (known != null) {
            conversation.mLastMid = known.mLastMid;
        }
        ConversationEntry entry = new ConversationEntry();
        entry.cid = conversation.mCid;
        entry.title = conversation.mTitle;
        entry.icon = conversation.mIcon;
        entry.type = conversation.mType;
        entry.members = TextUtils.join(",", conversation.mMembers);
        entry.status = conversation.mStatus == Conversation.ConversationStatus.REMOVED ? 1 : 0;
        entry.createdAt = conversation.mCreatedAt;
        ConversationEntry old = mStore.queryOne("cid=?", conversation.mCid);
        entry.lastMid = old == null ? 0 : old.lastMid;
        entry.lastTime = old == null ? 0 : old.lastTime;
        // Its messages may have come first: the newest stored one is its latest.
        MessageImpl latest = old == null ? IMModule.getInstance().getMessageCache().queryLatest(conversation.mCid) : null;
        if (latest != null) {
            entry.lastMid = latest.messageId();
            entry.lastTime = latest.createdAt();
            conversation.mLastMid = entry.lastMid;
        }
        mStore.replace(entry);
        ConversationImpl live = known != null ? known : mPending.remove(conversation.mCid);
        if (live == null) {
            mLive.put(conversation.mCid, conversation);
            return true;
        }
        live.mTitle = conversation.mTitle;
        live.mIcon = conversation.mIcon;
        live.mType = conversation.mType;
        live.mMembers = conversation.mMembers;
        live.mStatus = conversation.mStatus;
        live.mCreatedAt = conversation.mCreatedAt;
        live.mLastMid = conversation.mLastMid;
        mLive.put(conversation.mCid, live);
        return known == null;
    }

    /**
     * The one object for the conversation: the cached one, or while it is not stored a bare one
     * that becomes the cached one when it is saved.
     */
    public synchronized ConversationImpl objectFor(String cid) {
        ConversationImpl known = queryByCid(cid);
        if (known != null) {
            return known;
        }
        ConversationImpl pending = mPending.get(cid);
        if (pending == null) {
            pending = new ConversationImpl(cid);
            mPending.put(cid, pending);
        }
        return pending;
    }

    public synchronized ConversationImpl queryByCid(String cid) {
        ConversationImpl live = cid == null ? null : mLive.get(cid);
        if (live != null) {
            return live;
        }
        ConversationEntry entry = cid == null ? null : mStore.queryOne("cid=?", cid);
        if (entry == null) {
            return null;
        }
        ConversationImpl c = new ConversationImpl(entry.cid);
        c.mTitle = entry.title;
        c.mIcon = entry.icon;
        c.mType = entry.type;
        c.mMembers = new ArrayList<Long>();
        if (!TextUtils.isEmpty(entry.members)) {
            for (String id : entry.members.split(",")) {
                c.mMembers.add(Long.parseLong(id));
            }
        }
        c.mStatus = entry.status == 1 ? Conversation.ConversationStatus.REMOVED : Conversation.ConversationStatus.NORMAL;
        c.mCreatedAt = entry.createdAt;
        c.mLastMid = entry.lastMid;
        mLive.put(cid, c);
        return c;
    }

    /** The signed-in user's conversations, newest first. */
    public List<ConversationImpl> queryAll() {
        List<ConversationImpl> out = new ArrayList<ConversationImpl>();
        for (ConversationEntry entry : mStore.query(null, "created_at DESC")) {
            out.add(queryByCid(entry.cid));
        }
        return out;
    }

    /**
     * Makes the message the conversation's latest, unless a later one is; listeners hear of it.
     */
    public synchronized void updateLastMessage(String cid, MessageImpl message) {
        ConversationImpl conversation = queryByCid(cid);
        ConversationEntry entry = cid == null ? null : mStore.queryOne("cid=?", cid);
        if (conversation == null || entry == null || message.createdAt() < entry.lastTime) {
            return;
        }
        entry.lastMid = message.messageId();
        entry.lastTime = message.createdAt();
        mStore.update(entry, "cid=?", cid);
        conversation.mLastMid = entry.lastMid;
        ConversationEventPoster.onLatestMessageChanged(conversation);
    }

    public synchronized void clear() {
        mLive.clear();
        mPending.clear();
    }
}
