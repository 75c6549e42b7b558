/*
 * Declares the remote message calls; each answers through its handler, and those with a Void
 * handler report only success or failure.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageReceiverModel;
import com.laiwang.idl.client.BaseRequestHandler;

import java.util.List;
import java.util.Map;

/**
 * Messages on the server, under "/r/MessageI/&lt;method&gt;".
 */
public interface MessageI {

    void send(MessageModel message, BaseRequestHandler<MessageModel> handler);

    void forward(Long mid, String cid, BaseRequestHandler<MessageModel> handler);

    /**
     * Takes several mids in one call.
     */
    void remove(List<Long> mids, BaseRequestHandler<Void> handler);

    void updateMemberTag(Long mid, Long tag, List<Long> openIds, BaseRequestHandler<Void> handler);

    void updateExtension(Long mid, Map<String, String> extension, BaseRequestHandler<Void> handler);

    /**
     * Sets one key of the private extension, whereas updateExtension takes a whole map.
     */
    void updatePrivateExtension(Long mid, String key, String value, BaseRequestHandler<Void> handler);

    /**
     * Both read-status calls answer MessageReceiverModel lists; listMemberReadStatus also takes a
     * cursor string alongside the mid.
     */
    void getUnreadMembers(Long mid, BaseRequestHandler<List<MessageReceiverModel>> handler);

    void listMemberReadStatus(String cursor, Long mid, BaseRequestHandler<List<MessageReceiverModel>> handler);

    void recall(Long mid, BaseRequestHandler<Void> handler);

    void read(String cid, List<Long> mids, BaseRequestHandler<Void> handler);
}
