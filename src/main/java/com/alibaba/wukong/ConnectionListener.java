package com.alibaba.wukong;

/**
 * Told when the long connection comes up (signed in) and when it goes down.
 */
public interface ConnectionListener {

    void onConnected();

    void onDisconnected(String error);
}
