/*
 * Declares the remote follow calls, each answering through its handler; follow and unfollow take a
 * tag and openId and answer one FollowModel, while fetchAll answers a list.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.FollowModel;
import com.laiwang.idl.client.BaseRequestHandler;

import java.util.List;

/**
 * Follow relations on the server, under "/r/FollowI/&lt;method&gt;".
 */
public interface FollowI {

    void fetchAll(Integer count, BaseRequestHandler<List<FollowModel>> handler);

    void follow(Long tag, Long openId, BaseRequestHandler<FollowModel> handler);

    void unfollow(Long tag, Long openId, BaseRequestHandler<FollowModel> handler);
}
