/*
 * Holds the device's copy of one conversation: its id, title, icon, type, member ids, status,
 * creation time and the id of its latest message. An instance comes from fromModel, which copies a
 * server model, or from the constructor, which knows only the id. Equality and hashing use the
 * conversation id alone. The latest message is not stored on the object; latestMessage looks it up
 * in the message cache by mLastMid each time it is called.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A conversation of the signed-in user, as cached on the device.
 */
public class ConversationImpl implements Conversation {

    private static final long serialVersionUID = 1L;

    String mCid;
    String mTitle;
    String mIcon;
    int mType;
    /**
     * Starts as an empty list, so totalMembers is 0 and members() returns an empty list until
     * members are set.
     */
    List<Long> mMembers = new ArrayList<Long>();
    ConversationStatus mStatus = ConversationStatus.NORMAL;
    long mCreatedAt;
    long mLastMid;

    /** A conversation known only by its id, until its details arrive. */
    public ConversationImpl(String cid) {
        mCid = cid;
    }

    ConversationImpl() {
    }

    /**
     * Status 1 becomes REMOVED and any other value becomes NORMAL. The members are copied, so
     * later changes to the model's list do not reach this object. mLastMid is not set here and
     * stays 0.
     */
    static ConversationImpl fromModel(ConversationModel model) {
        ConversationImpl c = new ConversationImpl(model.cid);
        c.mTitle = model.title;
        c.mIcon = model.icon;
        c.mType = Utils.intValue(model.type);
        if (model.members != null) {
            c.mMembers = new ArrayList<Long>(model.members);
        }
        c.mStatus = Utils.intValue(model.status) == 1 ? ConversationStatus.REMOVED : ConversationStatus.NORMAL;
        c.mCreatedAt = Utils.longValue(model.createdAt);
        return c;
    }

    /** True for no conversation, or one that can not be used. */
    public static boolean isInvalid(Conversation conversation) {
        // True for null and for any status other than NORMAL, which here means REMOVED.
        return conversation == null || conversation.status() != ConversationStatus.NORMAL;
    }

    public int totalMembers() {
        return mMembers.size();
    }

    @Override
    public String conversationId() {
        return mCid;
    }

    @Override
    public ConversationStatus status() {
        return mStatus;
    }

    @Override
    public String title() {
        return mTitle;
    }

    @Override
    public String icon() {
        return mIcon;
    }

    @Override
    public int type() {
        return mType;
    }

    @Override
    public List<Long> members() {
        // A read-only view rather than a copy, so callers cannot change the members but do see
        // later changes made inside this package.
        return Collections.unmodifiableList(mMembers);
    }

    @Override
    public Message latestMessage() {
        // A value of 0 means no latest message and skips the cache. Any other id is looked up on
        // each call, and the result is null when the cache has no such message.
        return mLastMid == 0 ? null : IMModule.getInstance().getMessageCache().queryByMid(mCid, mLastMid);
    }

    @Override
    public boolean equals(Object o) {
        // Two objects are equal only when both are ConversationImpl with the same non-null id,
        // whatever their other fields.
        return o instanceof ConversationImpl && mCid != null && mCid.equals(((ConversationImpl) o).mCid);
    }

    @Override
    public int hashCode() {
        return mCid == null ? 0 : mCid.hashCode();
    }
}
