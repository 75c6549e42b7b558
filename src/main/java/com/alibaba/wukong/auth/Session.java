/*
 * Serializable record of a session id, AES key, lifetime in seconds and version, with an absolute
 * expiry time fixed when the object is built.
 */
package com.alibaba.wukong.auth;

import java.io.Serializable;

public class Session implements Serializable {
    private byte[] id;
    private byte[] aesKey;
    private int expire = 120;
    private int version;
    private long expireAt = 0;

    public Session(byte[] id, byte[] aesKey, int expire, int version) {
        this.id = id;
        this.aesKey = aesKey;
        this.expire = expire;
        this.version = version;
        // For example, expire 120 sets expireAt to now plus 120000 ms. A zero or negative expire
        // leaves expireAt at 0, so isExpired always returns false.
        this.expireAt = expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    public int getExpire() {
        return expire;
    }

    public int getVersion() {
        return version;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        return expireAt > 0 && now > expireAt;
    }
}
