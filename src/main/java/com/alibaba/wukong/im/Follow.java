package com.alibaba.wukong.im;

/**
 * The relation of the signed-in user with another user.
 */
public interface Follow {

    /** NONE, FOLLOWING (this user follows them), FOLLOWER (they follow this user), or BOTH. */
    enum FollowStatus {
        NONE, FOLLOWING, FOLLOWER, BOTH
    }

    long openId();

    FollowStatus status();

    long tag();
}
