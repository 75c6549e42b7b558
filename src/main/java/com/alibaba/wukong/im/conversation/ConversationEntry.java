/*
 * Maps one cached conversation onto a row of the conversation table. Each annotated field is one
 * column, and the annotations set the table's primary key, its not-null and default rules and its
 * indexes.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;

/** A conversation row. */
@DBTable(name = "conversation")
public class ConversationEntry extends TableEntry {

    @DBColumn(name = "_id", primaryKey = true)
    long id;

    /**
     * Not null, with a unique index named cid, so the table holds at most one row per conversation
     * id.
     */
    @DBColumn(name = "cid", nullable = false, uniqueIndexes = {"cid"})
    String cid;

    @DBColumn(name = "title")
    String title;

    @DBColumn(name = "icon")
    String icon;

    @DBColumn(name = "type", defaultValue = "0")
    int type;

    /** Member ids, comma separated. */
    @DBColumn(name = "members")
    String members;

    @DBColumn(name = "status", defaultValue = "0")
    int status;

    /**
     * Indexed under the name created, for lookups or ordering by creation time.
     */
    @DBColumn(name = "created_at", indexes = {"created"})
    long createdAt;

    @DBColumn(name = "last_mid", defaultValue = "0")
    long lastMid;

    @DBColumn(name = "last_time", defaultValue = "0")
    long lastTime;
}
