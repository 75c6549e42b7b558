/*
 * Calls the FollowI service and converts its FollowModel answers into FollowImpl: fetchAll maps a
 * list, while follow and unfollow map one relation through the shared one handler. fromModel is
 * also used by FollowSyncHandler for synced models.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.FollowI;
import com.alibaba.wukong.idl.im.models.FollowModel;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.base.RPCRequestHandler;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The follow RPCs.
 */
public class FollowRpc {

    static FollowImpl fromModel(FollowModel model) {
        // The status number indexes FollowStatus by ordinal, the same encoding FollowCache stores;
        // a number outside the enum throws.
        return new FollowImpl(Utils.longValue(model.openId), Follow.FollowStatus.values()[Utils.intValue(model.status)],
                Utils.longValue(model.tag));
    }

    private static RPCRequestHandler<FollowModel, FollowImpl> one(Callback<FollowImpl> callback) {
        return new RPCRequestHandler<FollowModel, FollowImpl>(callback) {
            @Override
            public FollowImpl convertDo(FollowModel rpcDo) {
                // A null answer is passed on as null.
                return rpcDo == null ? null : fromModel(rpcDo);
            }
        };
    }

    public void fetchAll(int count, Callback<List<FollowImpl>> callback) {
        ServiceFactory.get(FollowI.class).fetchAll(count, new RPCRequestHandler<List<FollowModel>, List<FollowImpl>>(callback) {
            @Override
            public List<FollowImpl> convertDo(List<FollowModel> rpcDo) {
                List<FollowImpl> out = new ArrayList<FollowImpl>();
                // A null list becomes an empty one.
                if (rpcDo != null) {
                    for (FollowModel m : rpcDo) {
                        out.add(fromModel(m));
                    }
                }
                return out;
            }
        });
    }

    public void follow(long tag, long openId, Callback<FollowImpl> callback) {
        ServiceFactory.get(FollowI.class).follow(tag, openId, one(callback));
    }

    public void unfollow(long tag, long openId, Callback<FollowImpl> callback) {
        ServiceFactory.get(FollowI.class).unfollow(tag, openId, one(callback));
    }
}
