/*
 * Hands listeners to MessageEventPoster and builds outgoing messages. Each build gives a new
 * MessageImpl a negative mid from a shared counter, a random UUID local id, the signed-in user as
 * sender, the current time, and marks it as the user's own and read. Audio stream messages also
 * get an AudioStreamControllerImpl, to which MessageMediaSender attaches the stream upload.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.context.IMContext;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * New messages, and the message listeners.
 */
public class MessageServiceImpl implements MessageService {

    private static final MessageServiceImpl sInstance = new MessageServiceImpl();

    /** Local ids of messages not on the server yet: below 0, unique on this device. */
    private static final AtomicLong sOfflineIds = new AtomicLong(-System.currentTimeMillis() * 1000);

    public static MessageServiceImpl getInstance() {
        return sInstance;
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        MessageEventPoster.addListener(listener);
    }

    @Override
    public Message buildTextMessage(String text) {
        return build(new MessageContentImpl(MessageContent.TYPE_TEXT, text, null, null));
    }

    @Override
    public Message buildMediaMessage(int type, String localPath) {
        // The type is taken as given; text and url stay null until an upload fills the url.
        return build(new MessageContentImpl(type, null, null, localPath));
    }

    @Override
    public Message buildAudioStreamMessage(String localPath) {
        MessageImpl message = build(new MessageContentImpl(MessageContent.TYPE_AUDIO, null, null, localPath));
        message.mController = new AudioStreamControllerImpl();
        return message;
    }

    private MessageImpl build(MessageContentImpl content) {
        MessageImpl message = MessageImpl.newInstance();
        // decrementAndGet is atomic, so builds on different threads at once still get distinct
        // ids.
        message.mMid = sOfflineIds.decrementAndGet();
        message.mLocalId = UUID.randomUUID().toString();
        message.mMessageContent = content;
        message.mMessageType = Message.MessageType.NORMAL;
        message.mCreatorType = Message.CreatorType.SELF;
        message.mSenderId = IMContext.getInstance().getUid();
        message.mCreatedAt = System.currentTimeMillis();
        message.mIsRead = true;
        return message;
    }
}
