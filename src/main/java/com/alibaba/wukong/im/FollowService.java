/*
 * Declares the follow operations: listener registration, paged listing by offset, tag and count, a
 * full fetch, and follow, unfollow and status lookups, each answering through its callback.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * The signed-in user's follow relations.
 */
public interface FollowService {

    void addFollowListener(FollowListener listener);

    void removeFollowListener(FollowListener listener);

    void listFollowings(int offset, long tag, int count, Callback<List<Follow>> callback);

    void listFollows(int offset, long tag, int count, Callback<List<Follow>> callback);

    void fetchAllFollows(Callback<List<Follow>> callback);

    void follow(long tag, long openId, Callback<Follow> callback);

    void unfollow(long tag, long openId, Callback<Follow> callback);

    void getStatus(long tag, long openId, Callback<Follow> callback);
}
