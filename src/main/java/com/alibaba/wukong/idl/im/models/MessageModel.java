/*
 * Carries a message both ways: MessageI.send takes it and answers with it, and
 * ConversationI.create takes one as its first message.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;

import java.util.Map;

/** A message as the server keeps it. */
public class MessageModel {

    @FieldId(1)
    public Long mid;

    @FieldId(2)
    public String cid;

    @FieldId(3)
    public Long senderId;

    @FieldId(4)
    public Integer contentType;

    @FieldId(5)
    public String text;

    @FieldId(6)
    public String url;

    @FieldId(7)
    public Long createdAt;

    @FieldId(8)
    public String localId;

    @FieldId(9)
    public Map<String, String> extension;

    /**
     * unreadCount and recallStatus are also reported, by mid and cid, in MessageStatusModel
     * changes.
     */
    @FieldId(10)
    public Integer unreadCount;

    @FieldId(11)
    public Integer totalCount;

    @FieldId(12)
    public Integer recallStatus;

    /**
     * Keyed by Long ids, unlike extension's String keys.
     */
    @FieldId(13)
    public Map<Long, String> atOpenIds;
}
