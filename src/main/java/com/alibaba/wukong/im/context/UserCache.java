package com.alibaba.wukong.im.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles of users met in conversations, kept for the signed-in user's session.
 */
public class UserCache {

    private final Map<Long, String> mNicknames = new ConcurrentHashMap<Long, String>();

    public void clear() {
        mNicknames.clear();
    }
}
