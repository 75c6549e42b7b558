package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;

import java.util.Map;

/**
 * A change of a message for one member: counts, recall, extensions, this member's tag and read
 * mark, or its removal. Unset fields did not change.
 */
public class MessageStatusModel {

    @FieldId(1)
    public Long mid;

    @FieldId(2)
    public String cid;

    @FieldId(3)
    public Integer unreadCount;

    @FieldId(4)
    public Integer recallStatus;

    @FieldId(5)
    public Map<String, String> extension;

    @FieldId(6)
    public Map<String, String> privateExtension;

    @FieldId(7)
    public Long privateTag;

    @FieldId(8)
    public Boolean read;

    @FieldId(9)
    public Boolean removed;
}
