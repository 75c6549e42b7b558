/*
 * Maps a follow relation to a row of the follow table; open_id is unique, so a user has at most
 * one row, and status and tag default to 0.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;

/** A follow relation row. */
@DBTable(name = "follow")
public class FollowEntry extends TableEntry {

    @DBColumn(name = "_id", primaryKey = true)
    long id;

    @DBColumn(name = "open_id", uniqueIndexes = {"open_id"})
    long openId;

    @DBColumn(name = "status", defaultValue = "0")
    int status;

    @DBColumn(name = "tag", defaultValue = "0")
    long tag;
}
