package com.alibaba.wukong.auth;

import java.io.Closeable;
import java.io.IOException;

/**
 * Byte source for the pack decoder. Fixed-size values are peeked with the get methods and then
 * taken with {@link #advance()}.
 */
public interface PacketReader extends Closeable {

    boolean hasMore();

    int read(byte[] b, int off, int len) throws IOException;

    byte readByte() throws IOException;

    void advance();

    short getShort() throws IOException;

    int getInt() throws IOException;

    long getLong() throws IOException;

    float getFloat() throws IOException;

    double getDouble() throws IOException;
}
