/*
 * Immutable snapshot of the signed-in user; only this package can construct one, and AuthProvider
 * builds a fresh instance when the nickname changes.
 */
package com.alibaba.wukong.auth;

/**
 * The signed-in user: open id, domain and nickname.
 */
public class AuthInfo {

    private final long openId;
    private final String domain;
    private final String nickname;

    AuthInfo(long openId, String domain, String nickname) {
        this.openId = openId;
        this.domain = domain;
        this.nickname = nickname;
    }

    public long getOpenId() {
        return openId;
    }

    public String getDomain() {
        return domain;
    }

    public String getNickname() {
        return nickname;
    }
}
