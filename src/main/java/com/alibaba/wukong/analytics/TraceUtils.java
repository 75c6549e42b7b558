/*
 * Records trace lines. Each entry point builds a line from the level, module, tag and trace id,
 * plus the id of the thread's current trace when it differs, an optional mid and the message. The
 * line is logged and appended to a bounded in-memory buffer, and upload later sends the buffered
 * lines within a time window through TraceService. Trace ids come from one shared counter, and
 * WKTrace.wrapRunnable sets the per-thread current trace.
 */
package com.alibaba.wukong.analytics;

import android.util.Log;

import com.alibaba.wukong.idl.trace.client.TraceService;
import com.alibaba.wukong.rpc.RequestCallback;
import com.laiwang.idl.client.ServiceFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's trace log: lines kept in memory (the latest {@link #MAX_LINES}), also written to
 * the Android log, and uploaded on demand.
 */
public class TraceUtils {

    /**
     * Once the buffer is full, each new line drops the oldest, so a burst of lines can push out
     * lines a later upload window would include.
     */
    static final int MAX_LINES = 2000;

    static final ThreadLocal<WKTrace> CURRENT = new ThreadLocal<WKTrace>();

    private static final AtomicLong sIds = new AtomicLong();
    /**
     * ArrayDeque is not thread-safe, so every access below locks on it.
     */
    private static final Deque<Line> sLines = new ArrayDeque<Line>();

    private static class Line {
        /**
         * Timestamped when the line is created inside record's lock; linesBetween filters on this
         * time.
         */
        final long time = System.currentTimeMillis();
        final String text;

        Line(String text) {
            this.text = text;
        }
    }

    public static WKTrace startTrace(String tag, String module) {
        // Ids start at 1 and increase for the life of the process.
        WKTrace trace = new WKTrace(tag, module, sIds.incrementAndGet());
        record(trace, "I", "start", null);
        return trace;
    }

    public static void endTrace(WKTrace trace) {
        if (trace != null) {
            record(trace, "I", "end", null);
        }
    }

    public static void infoOnce(String tag, String msg, String module) {
        record(new WKTrace(tag, module, sIds.incrementAndGet()), "I", msg, null);
    }

    public static void errorOnce(String tag, String msg, String module) {
        record(new WKTrace(tag, module, sIds.incrementAndGet()), "E", msg, null);
    }

    public static void bridgeTo(String tag, String msg, String mid, String module) {
        record(new WKTrace(tag, module, sIds.incrementAndGet()), "I", msg, mid);
    }

    static void record(WKTrace trace, String level, String msg, String mid) {
        WKTrace parent = CURRENT.get();
        // Example: trace 7 with tag T and module M, recorded while trace 3 is current, with mid m1
        // and message hi, gives "I [M] T #7<#3 mid=m1 hi".
        String line = level + " [" + trace.module + "] " + trace.tag + " #" + trace.id
                + (parent != null && parent != trace ? "<#" + parent.id : "")
                + (mid != null ? " mid=" + mid : "") + " " + msg;
        // Errors go to Android's warning level and everything else to verbose.
        if ("E".equals(level)) {
            Log.w("WKTrace", line);
        } else {
            Log.v("WKTrace", line);
        }
        synchronized (sLines) {
            sLines.addLast(new Line(line));
            // Checking after the add keeps the size at most MAX_LINES.
            if (sLines.size() > MAX_LINES) {
                sLines.removeFirst();
            }
        }
    }

    /** The recorded lines whose time lies in [from, to], one per line. */
    static String linesBetween(long from, long to) {
        StringBuilder sb = new StringBuilder();
        synchronized (sLines) {
            for (Line line : sLines) {
                // Both ends are inclusive, and lines come out in recording order.
                if (line.time >= from && line.time <= to) {
                    sb.append(line.time).append(' ').append(line.text).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uploads the lines recorded between from and to, with the extra log text, for the user uid.
     */
    public static void upload(long from, long to, int type, String uid, String log) {
        // The buffer is read when upload is called; the anonymous RequestCallback, built with a
        // null argument, adds no handling of the reply.
        ServiceFactory.get(TraceService.class).upload(uid, type, linesBetween(from, to) + (log == null ? "" : log),
                new RequestCallback<Void>(null) {
                });
    }
}
