// Stand-in for the long-connection library's message ids (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.core;

import java.util.concurrent.atomic.AtomicLong;

public class MessageID {

    private static final AtomicLong COUNTER = new AtomicLong();
    private static final String PREFIX = Long.toHexString(System.nanoTime() & 0xffffff) + "-";

    /** A message id unique within this process. */
    public static String genMid() {
        return PREFIX + COUNTER.incrementAndGet();
    }
}
