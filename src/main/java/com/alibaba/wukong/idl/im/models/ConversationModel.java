/*
 * ConversationI.create answers with this model; lastMessage nests a full MessageModel, and members
 * holds Long ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;

import java.util.List;

/** A conversation; status 1 means removed. */
public class ConversationModel {

    @FieldId(1)
    public String cid;

    @FieldId(2)
    public String title;

    @FieldId(3)
    public String icon;

    @FieldId(4)
    public Integer type;

    @FieldId(5)
    public List<Long> members;

    /**
     * Boxed like every field here, so it may be null.
     */
    @FieldId(6)
    public Long createdAt;

    @FieldId(7)
    public Integer status;

    @FieldId(8)
    public MessageModel lastMessage;
}
