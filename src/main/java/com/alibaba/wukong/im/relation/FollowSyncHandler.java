/*
 * Handles down-sync objects of type 4 as follow relations. Each is compared with the cached
 * relation and saved only when new or different in status or tag; just those are announced, in the
 * batch's order, before the batch is acknowledged.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.idl.im.models.FollowModel;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowEventPoster;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes relation changes from down-sync into the cache, in order, and tells the follow listeners
 * of those the cache did not have yet.
 */
public class FollowSyncHandler implements SyncDataHandler<Object> {

    public static final int TYPE_FOLLOW = 4;

    @Override
    public TypeFilter getTypeFilter() {
        return new TypeFilter(TYPE_FOLLOW);
    }

    @Override
    public Type getModelType(int objectType) {
        return FollowModel.class;
    }

    @Override
    public void onReceived(List<Object> data, SyncAck ack) {
        List<Follow> follows = new ArrayList<Follow>();
        for (Object o : data) {
            FollowImpl follow = FollowRpc.fromModel((FollowModel) o);
            FollowImpl known = IMModule.getInstance().getFollowCache().queryFollow(follow.openId());
            // E.g. a cached relation with the same status and tag is neither saved nor announced;
            // a changed tag alone is enough to save it.
            if (known == null || known.status() != follow.status() || known.tag() != follow.tag()) {
                // Saved one at a time, so a later object for the same open id in this batch is
                // compared against this one.
                IMModule.getInstance().getFollowCache().saveFollows(Collections.singletonList(follow));
                follows.add(follow);
            }
        }
        FollowEventPoster.onChanged(follows);
        ack.success();
    }
}
