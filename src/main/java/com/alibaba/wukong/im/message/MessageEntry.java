/*
 * Describes one row of the "message" table: each annotated field becomes a column with the name,
 * key, index and default its annotation gives, and the row is read and written through TableEntry.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;

/** A message row; maps are JSON text. */
@DBTable(name = "message")
public class MessageEntry extends TableEntry {

    @DBColumn(name = "_id", primaryKey = true)
    long id;

    /**
     * cid is the first and created_at the second column of the composite index named conv, so the
     * rows of one conversation can be found and ranged by creation time through a single index.
     */
    @DBColumn(name = "cid", nullable = false, indexes = {"conv:1"})
    String cid;

    @DBColumn(name = "created_at", indexes = {"conv:2"})
    long createdAt;

    /**
     * A unique index on mid, so no two rows can hold the same mid.
     */
    @DBColumn(name = "mid", uniqueIndexes = {"mid"})
    long mid;

    @DBColumn(name = "local_id")
    String localId;

    @DBColumn(name = "sender_id")
    long senderId;

    @DBColumn(name = "content_type")
    int contentType;

    @DBColumn(name = "text")
    String text;

    @DBColumn(name = "url")
    String url;

    @DBColumn(name = "local_path")
    String localPath;

    /**
     * This and the other columns with defaultValue "0" hold 0 when a row is written without them.
     */
    @DBColumn(name = "status", defaultValue = "0")
    int status;

    @DBColumn(name = "unread_count", defaultValue = "0")
    int unreadCount;

    @DBColumn(name = "total_count", defaultValue = "0")
    int totalCount;

    @DBColumn(name = "is_read", defaultValue = "0")
    boolean isRead;

    @DBColumn(name = "private_tag", defaultValue = "0")
    long privateTag;

    @DBColumn(name = "extension")
    String extension;

    @DBColumn(name = "private_extension")
    String privateExtension;

    @DBColumn(name = "local_extras")
    String localExtras;

    @DBColumn(name = "at_open_ids")
    String atOpenIds;

    @DBColumn(name = "recall_status", defaultValue = "0")
    int recallStatus;

    @DBColumn(name = "sent_local_time", defaultValue = "0")
    long sentLocalTime;
}
