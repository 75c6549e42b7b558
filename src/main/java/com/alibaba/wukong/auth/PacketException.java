/*
 * IOException for packet errors; the Throwable constructor uses the cause's text as the message
 * and keeps the cause.
 */
package com.alibaba.wukong.auth;

import java.io.IOException;

public class PacketException extends IOException {

    public PacketException(String msg) {
        super(msg);
    }

    public PacketException(Throwable msg) {
        super(msg == null ? null : msg.toString());
        initCause(msg);
    }
}
