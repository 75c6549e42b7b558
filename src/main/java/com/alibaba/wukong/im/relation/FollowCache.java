/*
 * Stores follow relations as FollowEntry rows through an EntryStore, with status kept as the
 * FollowStatus ordinal. saveFollows writes rows, replaceFollows brings the table in line with a
 * full server list and reports what ended, and the queries read rows ordered by open_id and turn
 * them back into FollowImpl.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.context.EntryStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed-in user's relations in the user's database.
 */
public class FollowCache {

    private final EntryStore<FollowEntry> mStore = new EntryStore<FollowEntry>(FollowEntry.class);

    public void saveFollows(List<FollowImpl> follows) {
        for (FollowImpl f : follows) {
            FollowEntry entry = new FollowEntry();
            entry.openId = f.openId();
            entry.status = f.status().ordinal();
            entry.tag = f.tag();
            mStore.replace(entry);
        }
    }

    /**
     * Makes the server's whole list the cached one: the relations it no longer holds go, and are
     * returned as NONE.
     */
    public List<FollowImpl> replaceFollows(List<FollowImpl> follows) {
        Set<Long> held = new HashSet<Long>();
        for (FollowImpl f : follows) {
            held.add(f.openId());
        }
        List<FollowImpl> ended = new ArrayList<FollowImpl>();
        // Every cached row, ordered by open_id.
        for (FollowEntry entry : mStore.query(null, "open_id")) {
            // A row missing from the server list is deleted, and only when the delete succeeds and
            // its status was not already NONE is it returned as NONE with its tag: e.g. a cached
            // user 5 absent from the server list is removed and reported.
            if (!held.contains(entry.openId) && mStore.delete("open_id=?", Long.toString(entry.openId))
                    && entry.status != Follow.FollowStatus.NONE.ordinal()) {
                ended.add(new FollowImpl(entry.openId, Follow.FollowStatus.NONE, entry.tag));
            }
        }
        // Written after the deletions, so every relation in the server list is stored again
        // whatever its cached state.
        saveFollows(follows);
        return ended;
    }

    /** A page of the relations of the status (BOTH counts for either side). */
    public List<FollowImpl> queryFollows(int offset, int count, Follow.FollowStatus status) {
        List<FollowImpl> page = new ArrayList<FollowImpl>();
        // BOTH rows match whatever status is asked for; asking for BOTH puts it in both places of
        // the clause but still matches each row once.
        List<FollowEntry> rows = mStore.query("status=? OR status=?", "open_id",
                Integer.toString(status.ordinal()), Integer.toString(Follow.FollowStatus.BOTH.ordinal()));
        // Paging is done in memory over all matched rows: offset 10 and count 5 give rows 10 to
        // 14, or fewer, and an offset past the end gives an empty list.
        for (int i = offset; i < rows.size() && page.size() < count; i++) {
            page.add(toFollow(rows.get(i)));
        }
        return page;
    }

    public FollowImpl queryFollow(long openId) {
        FollowEntry entry = mStore.queryOne("open_id=?", Long.toString(openId));
        return entry == null ? null : toFollow(entry);
    }

    private static FollowImpl toFollow(FollowEntry entry) {
        // status indexes FollowStatus by ordinal; a stored value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        return new FollowImpl(entry.openId, Follow.FollowStatus.values()[entry.status], entry.tag);
    }
}
