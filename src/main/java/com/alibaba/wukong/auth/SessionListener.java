/*
 * Callbacks for handshake completion, ping and pong, control messages, failure and
 * re-authentication.
 */
package com.alibaba.wukong.auth;

public interface SessionListener {

    void onHandshakeDone();

    void reAuth();

    void onPing();

    void onPong();

    void onFailed(String reason);

    void onControl(byte[]  msg);

    void refreshSession();
}
