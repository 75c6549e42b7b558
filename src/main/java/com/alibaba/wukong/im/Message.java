package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A message of a conversation, as an app holds it.
 */
public interface Message extends Comparable<Message>, Serializable {

    /** Who may see a message. */
    enum MessageType {
        SILENT, NORMAL
    }

    /** Who wrote a message, seen from this user. */
    enum CreatorType {
        SELF, OTHER
    }

    /** Where a message is on its way to the server. */
    enum MessageStatus {
        OFFLINE, SENDING, SENT
    }

    /** Whether a receiver has read a message. */
    enum ReadStatus {
        UNREAD, READ
    }

    Conversation conversation();

    long messageId();

    String localId();

    void sendTo(Conversation conversation, Callback<Message> callback);

    int sendProgress();

    long senderId();

    MessageType messageType();

    CreatorType creatorType();

    long createdAt();

    int unReadCount();

    int receiverCount();

    void read();

    boolean allReceiversRead();

    boolean iHaveRead();

    int recallStatus();

    void delete(Callback<Void> callback);

    MessageStatus status();

    long tag();

    String extension(String key);

    long privateTag();

    void updatePrivateTag(long tag);

    String privateExtension(String key);

    void updatePrivateExtension(String key, String value);

    void updateExtension(Map<String, String> extension);

    void unreadMembers(Callback<List<MessageReceiver>> callback);

    MessageContent messageContent();

    AudioStreamController getAudioStreamController();

    boolean isAt();

    Map<Long, String> atOpenIds();

    void updateLocalExtras(Map<String, String> extras);

    Map<String, String> localExtras();

    void messageReceivers(Callback<List<MessageReceiver>> callback);

    void compareOffset(Message message, CreatorType type, Callback<Integer> callback);

    void getOffsetMessage(int offset, CreatorType type, boolean isContinued, Callback<Message> callback);

    void recallMessage(Callback<Void> callback);

    void updateLocalRecallStatus(int recallStatus);

    boolean canRecall();
}
