package com.alibaba.wukong.im;

/**
 * Messages: new ones to send, and the listeners told of changes.
 */
public interface MessageService {

    void addMessageListener(MessageListener listener);

    /** A new text message, to send with {@link Message#sendTo}. */
    Message buildTextMessage(String text);

    /** A new media message (type 2, 3 or 4) of a file on this device. */
    Message buildMediaMessage(int type, String localPath);

    /** A new audio message of a recording still being written; finish it through its controller. */
    Message buildAudioStreamMessage(String localPath);
}
