/*
 * Implements a chat message that holds its content, conversation, sender, counters and extension
 * maps, and turns each user action into an asynchronous IMTask. In each task, onExecuteRpc makes
 * the server call or cache write on the context executor, and onAfterRpc copies successful results
 * into the message cache and conversation cache. Sending branches on the message id: a server id
 * is forwarded as a copy into the target conversation, while an offline id is first saved locally
 * as SENDING, then sent by plain rpc or media upload, and its cache entry is swapped for the
 * server's result. Several operations check whether the id is still offline and then either
 * succeed at once or reject. Instances come from newInstance, which defers to a static proxy when
 * one is installed.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.analytics.AnalyticsService;
import com.alibaba.wukong.analytics.WKAlarm;
import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageProxy;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.base.StatisticsTools;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.ImTrace;
import com.alibaba.wukong.im.ImLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageImpl implements Message {
    /**
     * Recall window in milliseconds: 30 * 60 * 1000 = 1,800,000, i.e. 30 minutes, measured from
     * mSentLocalTime in canRecall.
     */
    private static final int RECALL_LIMIT_TIME = 30 * 60 * 1000;
    private static final long serialVersionUID = 7113016418373461228L;

    /**
     * Static factory hook read by newInstance; when non-null, newInstance returns its product
     * instead of a plain MessageImpl.
     */
    static MessageProxy mProxy = null; //for extension
    
    /**
     * Message id; ids that IMUtils.isMessageOffline accepts mark a message the server does not yet
     * know, and sendTo, read, delete, updatePrivateTag and the receiver queries branch on this.
     */
    long mMid;
    Message.MessageType mMessageType;

    /**
     * sendTo replaces this with the cached conversation for the target cid when the cache has one,
     * falling back to the conversation passed in.
     */
    ConversationImpl mConversation;
    MessageContent mMessageContent;

    /**
     * May be null; extension then returns null for every key, and updateExtension treats
     * null-to-null as no change.
     */
    Map<String, String> mExtension;
    Map<String, String> mLocalExtras;
    /**
     * Compared in updatePrivateTag so that setting the same tag again makes no rpc.
     */
    long mPrivateTag;
    /**
     * May be null; privateExtension then returns null for every key.
     */
    Map<String, String> mPrivateExtension;
    /**
     * Keyed by user id; isAt looks up the current uid here.
     */
    Map<Long, String> mAtOpenIds;

    long mTag;
    /**
     * Compared with the current uid in read, recallMessage and canRecall, and part of the localId
     * match in equals.
     */
    long mSenderId;

    Message.CreatorType mCreatorType;

    /**
     * The only value compareTo orders by.
     */
    long mCreatedAt;
    long mLastModify;

    /**
     * Set by sendTo to totalMembers - 1; the receiver queries overwrite it only after the cache
     * accepts the new count.
     */
    int mUnreadCount;
    int mTotalCount;

    /**
     * Starts empty; equals only matches on localId when it is non-empty.
     */
    String mLocalId = "";
    /**
     * Starts OFFLINE; sendTo moves it to SENDING, then SENT on success or back to OFFLINE on
     * failure.
     */
    Message.MessageStatus mMessageStatus = MessageStatus.OFFLINE;

    /**
     * Checked by read so that a message already read queues no further read report.
     */
    boolean mIsRead;
    /**
     * isFirstMessage treats the value 1 as the first-message flag.
     */
    public int mFlag;
    /**
     * 0 lets canRecall return true and 1 means recalled: recallMessage rejects 1, and a successful
     * recall writes 1 to the cache through updateLocalRecallStatus.
     */
    int mRecallStatus;

    /**
     * Starts at 0 and is only read by this class, through sendProgress.
     */
    int mSendProgress = 0;
    /**
     * Local wall-clock time of a successful send, stamped on the server's result object in
     * onAfterRpc; canRecall measures the recall window from it.
     */
    long mSentLocalTime;

    /**
     * Transient, so Java serialization skips it and a deserialized message has no controller; a
     * controller whose state is not 1 makes sendTo use the media stream upload.
     */
    transient AudioStreamControllerImpl mController;

    /**
     * Looked up on every call rather than kept in a field.
     */
    private IMContext getIMContext() {
        return IMContext.getInstance();
    }

    @Override
    public final Conversation conversation() {
        return mConversation;
    }

    @Override
    public final long messageId() {
        return mMid;
    }

    @Override
    public final String localId() {
        return mLocalId;
    }

    static {
        // Registers the total-time measure for the send event once, at class load, so the timing
        // statistics in sendTo have a registered metric; a failure is only logged, so class
        // loading still succeeds.
        try {
            StatisticsTools.register(StatisticsTools.EVENT_SEND_MESSAGE, StatisticsTools.MEASURE_TOTAL_TIME);
        } catch (Exception e) {
            Log.e("Message", "[IM] Stats reg error", e);
        }
    }

    /**
     * Validates the conversation, its id and status, the content and the login, reporting
     * parameter errors with code 101002 and returning early, then picks forward or fresh send by
     * mMid. The method is synchronized, but the tasks run later on the executor, so the lock
     * covers only the checks and task setup.
     */
    @Override
    public final synchronized void sendTo(final Conversation conversation, final Callback<Message> callback) {
        // Released in the outer finally on every return path, including the early parameter
        // errors.
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            if (conversation == null) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversation is empty");
                return;
            }

            // if conversation is invalid, do not send message
            final String cid = conversation.conversationId();
            trace.info("[API] sendMsg, " + mMid + " cid=" + cid);
            // Rejects both an empty id and a conversation that ConversationImpl.isInvalid flags;
            // the status is logged to help diagnosis.
            if (TextUtils.isEmpty(cid) || ConversationImpl.isInvalid(conversation)) {
                trace.error("[API] Param cid null or conv status err " + conversation.status());
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversation is invalid");
                return;
            }

            if (mMessageContent == null) {
                trace.error("[API] Param msg content null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR message has no messageContent");
                return;
            }

            // The callback is handed to isLogin, and nothing more is reported here when it returns
            // false.
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            // if message id is not an offline mid, forward the message by rpc
            final long oldMid = mMid;
            // A message that already has a server id is forwarded: the server is asked for a copy
            // in cid, and only the returned copy is stamped and cached.
            if (!IMUtils.isMessageOffline(mMid)) {
                new IMTask<Void, MessageImpl>(callback, true, getIMContext().getExecutor()) {
                    @Override
                    public void onExecuteRpc(Void param, final Callback<MessageImpl> listener) {
                        IMModule.getInstance().getMessageRpc().forward(MessageImpl.this, cid, listener);
                    }

                    @Override
                    public RPCResult onAfterRpc(RPCResult rpcResult) {
                        ImTrace trace = null;
                        try {
                            trace = ImLogger.newTrace("[TAG] Msg send after");

                            // update cache
                            if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                                trace.info("[API] Rpc forward msg " + rpcResult.mRpcResult.messageId() + " suc,t=" +
                                        rpcResult.mRpcResult.createdAt());

                                // Starts the copy's recall window from the local clock, which
                                // canRecall compares against System.currentTimeMillis.
                                rpcResult.mRpcResult.mSentLocalTime = System.currentTimeMillis();

                                IMModule.getInstance().getMessageCache().insert(cid, rpcResult.mRpcResult);
                                IMModule.getInstance().getConversationCache().updateLastMessage(cid, rpcResult.mRpcResult);
                            }
                        } catch (WKException e) {
                            trace.error("[API] forward save msg err");
                        } finally {
                            ImLogger.release(trace);
                        }

                        return rpcResult;
                    }
                }.start();
                return;
            }

            // Timing starts only for fresh sends, not forwards, and ends in onAfterRpc whether the
            // send succeeded or failed.
            StatisticsTools.TimingStatistics sendTimingStatistics = StatisticsTools.getTimingStatistics(StatisticsTools.EVENT_SEND_MESSAGE,
                    StatisticsTools.MEASURE_TOTAL_TIME);
            sendTimingStatistics.start();

            // else, send message by rpc
            new IMTask<Void, MessageImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<MessageImpl> listener) {
                    // Prefers the cached conversation for cid so the message shares the cache's
                    // object; the fallback cast requires the passed conversation to be a
                    // ConversationImpl.
                    ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(cid);
                    if (co == null) {
                        mConversation = (ConversationImpl) conversation;
                    } else {
                        mConversation = co;
                    }
                    mMessageStatus = MessageStatus.SENDING;
                    // Example: a conversation with 5 members gives mUnreadCount 4 and mTotalCount
                    // 5, the sender not counted as unread.
                    mUnreadCount = mConversation.totalMembers() - 1;
                    mTotalCount = mConversation.totalMembers();
                    mCreatorType = CreatorType.SELF;

                    // an audio stream controller not in state 1 is sent through the media stream upload
                    if (mController != null && mController.getState() != 1) {
                        // This path returns before checkAndSave, so the message is not inserted
                        // into the caches here as it is on the other paths.
                        MessageMediaSender.uploadMediaStream(MessageImpl.this, listener);
                        return;
                    }
                    // Stores the message, now SENDING, in both caches before the rpc so the
                    // pending message shows locally; the rpc still proceeds if storing fails.
                    checkAndSave(cid);

                    // Images, audio and files go through the media sender; text and every other
                    // type go straight to sendMessage.
                    switch (mMessageContent.type()) {
                        case MessageContent.TYPE_TEXT:
                            IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                            break;
                        case MessageContent.TYPE_IMAGE:
                        case MessageContent.TYPE_AUDIO:
                        case MessageContent.TYPE_FILE:
                            MessageMediaSender.execute(MessageImpl.this, listener);
                            break;
                        default:
                            IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    ImTrace trace = null;
                    try {
                        trace = ImLogger.newTrace("[TAG] Msg send after");
                        // update cache
                        if (rpcResult.mIsSuccess) {
                            StatisticsTools.commitRateSuccess(StatisticsTools.EVENT_SEND_MESSAGE);
                            trace.info("[API] Rpc send msg " + rpcResult.mRpcResult.messageId() + " suc, t=" + rpcResult.mRpcResult.createdAt());

                            // This object becomes SENT, while the id, creation time and local send
                            // time live on the server's result object.
                            mMessageStatus = MessageStatus.SENT;
                            // As for a forwarded copy, the local clock starts the recall window.
                            rpcResult.mRpcResult.mSentLocalTime = System.currentTimeMillis();
                            // updateSentResult swaps the entry stored under oldMid for the server
                            // result; the conversation's last message is updated only when that
                            // swap returns true.
                            if(IMModule.getInstance().getMessageCache().updateSentResult(cid, oldMid, rpcResult.mRpcResult)) {
                                IMModule.getInstance().getConversationCache().updateLastMessage(cid, rpcResult.mRpcResult);
                            }
                        } else {
                            // A failure commits the rate failure with the server's code and
                            // description, plus a fault event for text and image sends only.
                            StatisticsTools.commitRateFailure(StatisticsTools.EVENT_SEND_MESSAGE, rpcResult.mErrCode, rpcResult.mErrDesc);
                            if(mMessageContent.type()==MessageContent.TYPE_TEXT) {
                                StatisticsTools.commitFaultEvent(StatisticsTools.FAULT_SEND_TEXT);
                            } else if(mMessageContent.type()==MessageContent.TYPE_IMAGE) {
                                StatisticsTools.commitFaultEvent(StatisticsTools.FAULT_SEND_IMAGE);
                            }
                            // Back to OFFLINE, so the message keeps an offline id and a later
                            // sendTo takes the fresh-send path again.
                            mMessageStatus = MessageStatus.OFFLINE;
                            // Change events for the message and its conversation are posted for
                            // every error code except 101008.
                            if(!("101008".equals(rpcResult.mErrCode))) {
                                MessageEventPoster.onChanged(MessageImpl.this);
                                ConversationEventPoster.onLatestMessageChanged(mConversation);
                            }
                            // Builds an analytics alarm with subtype 202 carrying the message id
                            // and the joined error code and description.
                            Map<String, String> dt = new HashMap<String, String>();
                            dt.put("messageId", mMid + "");
                            dt.put("desc", rpcResult.mErrCode + " " +rpcResult.mErrDesc);
                            final WKAlarm alarm = new WKAlarm();
                            alarm.moduleName = "im";
                            alarm.extra = dt;
                            alarm.subtype = 202;
                            alarm.desc = "消息发送失败（网络正常）";
                            AnalyticsService.getInstance().alarm(alarm);
                        }
                    } finally {
                        ImLogger.release(trace);
                    }


                    // Runs after the inner finally on both success and failure, closing the timing
                    // started before the task.
                    sendTimingStatistics.end();
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    /**
     * Runs on the executor from the send task; a WKException from either cache write is logged and
     * swallowed, so the send continues.
     */
    private void checkAndSave(final String cid) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg checkSend");
            // Subclass hook, run before the message is stored.
            doAfter();

            IMModule.getInstance().getMessageCache().insert(cid, MessageImpl.this);
            IMModule.getInstance().getConversationCache().updateLastMessage(cid, MessageImpl.this);
        } catch (WKException e) {
            trace.error("[API] save msg err");
        } finally {
            ImLogger.release(trace);
        }
    }

    @Override
    public final int sendProgress() {
        return mSendProgress;
    }

    @Override
    public final long senderId() {
        return mSenderId;
    }

    @Override
    public final Message.MessageType messageType() {
        return mMessageType;
    }

    @Override
    public final Message.CreatorType creatorType() {
        return mCreatorType;
    }

    @Override
    public final long createdAt() {
        return mCreatedAt;
    }

    @Override
    public final int unReadCount() {
        return mUnreadCount;
    }

    @Override
    public final int receiverCount() {
        return mTotalCount;
    }
    
    @Override
    public final void read() {
        String cid = null;

        if (IMUtils.isLogin(null) && (!mIsRead) && (!IMUtils.isMessageOffline(mMid))
                && (getIMContext().getUid() != mSenderId)) {
            if (mConversation != null) {
                cid = mConversation.conversationId();
            }

            if (!TextUtils.isEmpty(cid)) {
                MessageReadTask.getInstance().addMessage(cid, mMid);
            }
        }
    }

    /**
     * Also true for a fresh message in a one-member conversation, where sendTo sets mUnreadCount
     * to 1 - 1 = 0.
     */
    @Override
    public final boolean allReceiversRead() {
        return mUnreadCount == 0;
    }

    @Override
    public final boolean iHaveRead() {
        return mIsRead;
    }

    @Override
    public int recallStatus() {
        return mRecallStatus;
    }

    /**
     * An offline id has nothing on the server, so it succeeds at once without an rpc; otherwise a
     * one-element id list goes to removeMessages. The cache entry is removed only after a
     * successful result.
     */
    @Override
    public final void delete(final Callback<Void> callback) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] Msg del " + mMid);
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    if (IMUtils.isMessageOffline(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                        return;
                    }

                    List<Long> midList = new ArrayList<Long>(1);
                    midList.add(Long.valueOf(mMid));
                    IMModule.getInstance().getMessageRpc().removeMessages(midList, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        // With no conversation, the cache removal is called with a null cid.
                        String cid = (mConversation == null) ? null : mConversation.conversationId();
                        IMModule.getInstance().getMessageCache().remove(cid, MessageImpl.this);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    @Override
    public final Message.MessageStatus status() {
        return mMessageStatus;
    }

    @Override
    public final long tag() {
        return mTag;
    }

    @Override
    public final String extension(String key) {
        return (mExtension == null) ? null : mExtension.get(key);
    }

    @Override
    public final long privateTag() {
        return mPrivateTag;
    }

    /**
     * No callback is taken, so the outcome shows only through the cache. An equal tag returns
     * before the login check, an offline id succeeds without an rpc, and the member list sent
     * holds only the current uid.
     */
    @Override
    public final void updatePrivateTag(final long tag) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] Msg updatePriTag, " + mMid + " tag=" + tag);
            if (mPrivateTag == tag) {
                return;
            }

            if (!IMUtils.isLogin(null)) {
                return;
            }

            new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    if (IMUtils.isMessageOffline(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                        return;
                    }

                    List<Long> uidList = new ArrayList<Long>();
                    uidList.add(Long.valueOf(getIMContext().getUid()));
                    IMModule.getInstance().getMessageRpc().updateMemberTag(mMid, tag, uidList, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();
                        // This object's mPrivateTag is not assigned here; the new tag reaches the
                        // cache through updatePrivateTag.
                        IMModule.getInstance().getMessageCache().updatePrivateTag(cid, MessageImpl.this, tag);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    @Override
    public final String privateExtension(String key) {
        return (mPrivateExtension == null) ? null : mPrivateExtension.get(key);
    }

    @Override
    public final void updatePrivateExtension(final String key, final String value) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] updatePriExt, mid=" + mMid + " key=" + key);
            // An unchanged value makes no call. The value is set only for the current user.
            if (key == null || TextUtils.equals(value, privateExtension(key))) {
                return;
            }

            if (!IMUtils.isLogin(null)) {
                return;
            }

            new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    // Runs for offline ids too, since this method does not check isMessageOffline.
                    IMModule.getInstance().getMessageRpc().updatePrivateExtension(mMid, key, value, rpcHandler);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();
                        IMModule.getInstance().getMessageCache().updatePrivateExtension(cid, MessageImpl.this, key, value);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    /**
     * Skips when both maps are null or when the new map equals the current one by Map.equals; a
     * null new map against a non-null current one still goes to the server.
     */
    @Override
    public final void updateExtension(final Map<String, String> extension) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] updateExt, mid=" + mMid);
            if ((mExtension == null && extension == null) || (extension != null && extension.equals(mExtension))) {
                return;
            }

            if (!IMUtils.isLogin(null)) {
                return;
            }

            new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    IMModule.getInstance().getMessageRpc().updateExtension(mMid, extension, rpcHandler);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();
                        IMModule.getInstance().getMessageCache().updateExtension(cid, MessageImpl.this, extension);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    /**
     * Offline ids are rejected with 101002 before the login check. The number of returned members
     * becomes the unread count, and it is stored on this object only after updateUnreadCount
     * returns true, keeping the field and the cache in step.
     */
    @Override
    public final void unreadMembers(final Callback<List<MessageReceiver>> callback) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] Msg unreadMember, " + mMid);
            if (IMUtils.isMessageOffline(mMid)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR message is offline");
                return;
            }

            if (!IMUtils.isLogin(callback)) {
                return;
            }


            new IMTask<Void, List<MessageReceiver>>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> listener) {
                    IMModule.getInstance().getMessageRpc().getUnreadMembers(mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // update cache
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        int count = rpcResult.mRpcResult.size();
                        // no same to old, update to cache
                        if (mUnreadCount != count) {
                            String cid = (mConversation == null) ? null : mConversation.conversationId();
                            if (IMModule.getInstance().getMessageCache().updateUnreadCount(cid, MessageImpl.this, count, mTotalCount)) {
                                mUnreadCount = count;
                            }
                        }
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    @Override
    public final MessageContent messageContent() {
        return mMessageContent;
    }

    @Override
    public final AudioStreamController getAudioStreamController() {
        return mController;
    }

    @Override
    public final boolean isAt() {
        // False when the map is null.
        return mAtOpenIds != null && mAtOpenIds.containsKey(getIMContext().getUid());
    }

    @Override
    public final Map<Long, String> atOpenIds() {
        return mAtOpenIds;
    }
 
    /**
     * A cache-only write with no rpc and no callback, skipped silently when logged out.
     */
    @Override
    public final void updateLocalExtras(final Map<String, String> extras) {
        if (IMUtils.isLogin(null)) {
            new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    String cid = (mConversation == null) ? null : mConversation.conversationId();
                    IMModule.getInstance().getMessageCache().updateLocalExtras(cid, MessageImpl.this, extras);
                }
            }.start();
        }
    }

    @Override
    public final Map<String, String> localExtras() {
        return mLocalExtras;
    }

    /**
     * Like unreadMembers, but it fetches every receiver with its read status and derives the
     * unread count from that list.
     */
    @Override
    public final void messageReceivers(final Callback<List<MessageReceiver>> callback) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] Msg");
            trace.info("[API] Msg receiver, " + mMid);
            if (IMUtils.isMessageOffline(mMid)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR message is offline");
                return;
            }

            if (!IMUtils.isLogin(callback)) {
                return;
            }

            new IMTask<Void, List<MessageReceiver>>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> listener) {
                    IMModule.getInstance().getMessageRpc().listMemberReadStatus(null, mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(final RPCResult rpcResult) {
                    // update cache
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        ImLogger.log("[TAG] Msg receiver after",
                                "[API] msg receivers " + rpcResult.mRpcResult.size());
                        // Counting runs as a separate executor job, so onAfterRpc returns the list
                        // without waiting for the cache update.
                        getIMContext().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                int count = 0;
                                // Counts non-null receivers not marked READ; example: statuses
                                // READ, UNREAD, UNREAD give 2, which replaces mUnreadCount only if
                                // it differs and the cache accepts it.
                                for (MessageReceiver receiver : rpcResult.mRpcResult) {
                                    if (receiver != null &&
                                            receiver.readStatus() != Message.ReadStatus.READ) {
                                        count++;
                                    }
                                }

                                if (mUnreadCount != count) {
                                    String cid = (mConversation == null) ? null : mConversation.conversationId();
                                    if (IMModule.getInstance().getMessageCache().updateUnreadCount(cid, MessageImpl.this, count, mTotalCount)) {
                                        mUnreadCount = count;
                                    }
                                }
                            }
                        });
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    /**
     * An equal message gives 0 at once; the cache's 0 means not found and is reported as an error,
     * so a real 0 comes only from the equals check. Messages from another conversation, or a
     * message with no conversation, are rejected with 101002.
     */
    @Override
    public final void compareOffset(final Message message, final Message.CreatorType type, final Callback<Integer> callback) {
        if (equals(message)) {
            CallbackUtils.onSuccess(callback, 0);
            return;
        }

        if (mConversation == null || !mConversation.equals(message.conversation())) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR message not in same conversation");
            return;
        }

        if (!IMUtils.isLogin(callback)) {
            return;
        }

        new IMTask<Void, Integer>(callback, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Integer> listener) {
                int offset = IMModule.getInstance().getMessageCache().compareOffset(mConversation.conversationId(), MessageImpl.this, message, type);
                if (offset == 0) {
                    listener.onException("101002", "PARAMETER_ERR message not exist");
                    return;
                }
                listener.onSuccess(offset);
            }
        }.start();
    }

    /**
     * Offset 0 returns this message at once, before the conversation and login checks.
     */
    @Override
    public final void getOffsetMessage(final int offset, final Message.CreatorType type,
                                   final boolean isContinued, final Callback<Message> callback) {

        if (offset == 0) {
            CallbackUtils.onSuccess(callback, this);
            return;
        }

        if (mConversation == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversation is null");
            return;
        }

        if (!IMUtils.isLogin(callback)) {
            return;
        }

        new IMTask<Void, Message>(callback, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Message> listener) {
                // Whatever the cache returns is passed to onSuccess without a null check.
                Message msg = IMModule.getInstance().getMessageCache().getOffsetMessage(
                        mConversation.conversationId(), MessageImpl.this, offset, type, isContinued);

                listener.onSuccess(msg);
            }
        }.start();
    }

    /**
     * Matches require equal conversations, so a message with no conversation equals only itself.
     * Within one conversation, a shared mid matches, and so does the same sender with the same
     * non-empty localId.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof MessageImpl)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        MessageImpl msg = (MessageImpl)o;

        boolean fs = (mConversation != null) && mConversation.equals(msg.mConversation);
        if (!fs) {
            return false;
        }

        // same mid
        if ((msg.mMid == this.mMid)) {
            return true;
        }
        
        // same localId
        if ((msg.mSenderId == this.mSenderId) && (!TextUtils.isEmpty(mLocalId)) 
            && mLocalId.equals(msg.mLocalId)) {
            return true;
        }
        
        return false;
    }

    /**
     * Orders by creation time only, and any message sorts after null. Example: created at 100
     * against 250 gives r = -150, so -1; the long difference is reduced to its sign rather than
     * cast to int.
     */
    @Override
    public final int compareTo(Message another) {
        if (another == null) {
            return 1;
        }

        long r = this.mCreatedAt - another.createdAt();
        return (r < 0) ? -1 : r > 0 ? 1 : 0;
    }
    
    /**
     * Local checks run before the login check, each failing with code 400: already recalled,
     * status not SENT, or sender not the current user. The time window of canRecall is not applied
     * here.
     */
    @Override
    public void recallMessage(Callback<Void> callback) {
        if (mRecallStatus == 1) {
            CallbackUtils.onException(callback, "400", "400 message has been recalled already");
            return;
        }

        if (mMessageStatus != MessageStatus.SENT) {
            CallbackUtils.onException(callback, "400", "400 message has not been sent");
            return;
        }

        if (mSenderId != getIMContext().getUid()) {
            CallbackUtils.onException(callback, "400", "400 received message can not be recalled");
            return;
        }

        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] recall message start msgId:" + mMid);

            if (!IMUtils.isLogin(callback)) {
                return;
            }

            new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    IMModule.getInstance().getMessageRpc().recallMessage(mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // Marks the message recalled in the local cache once the server recalled it.
                    if (rpcResult.mIsSuccess) {
                        updateLocalRecallStatus(1);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            ImLogger.release(trace);
        }
    }

    /**
     * A cache-only write on the executor with no callback, skipped when logged out.
     */
    @Override
    public void updateLocalRecallStatus(final int recallStatus) {
        if (IMUtils.isLogin(null)) {
            new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    String cid = (mConversation == null) ? null : mConversation.conversationId();
                    IMModule.getInstance().getMessageCache().updateRecallStatus(cid, MessageImpl.this, recallStatus);
                }
            }.start();
        }
    }

    /**
     * Example: sent at local time 1,000,000 and checked at 2,500,000 gives 1,000,000 + 1,800,000 =
     * 2,800,000, which is later than now, so it can be recalled if also SENT, sent by the current
     * user and not yet recalled.
     */
    @Override
    public boolean canRecall() {
        return mSenderId == getIMContext().getUid() && mMessageStatus == MessageStatus.SENT
                && mSentLocalTime + RECALL_LIMIT_TIME > System.currentTimeMillis()
                && mRecallStatus == 0;
    }

    public static MessageImpl newInstance() {
        return mProxy == null ? new MessageImpl() : mProxy.newInstance();
    }

    /**
     * this method is just for override
     */
    public void doAfter() {}

    /**
     * Whether the message is flagged as the first message.
     */
    public static boolean isFirstMessage(MessageImpl msg) {
        // Null-safe: a null message is not first.
        return msg != null && msg.mFlag == 1;
    }

}
