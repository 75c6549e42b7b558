package com.alibaba.wukong.analytics;

/**
 * One trace: lines recorded under one tag and module until it ends.
 */
public class WKTrace {

    final String tag;
    final String module;
    final long id;

    WKTrace(String tag, String module, long id) {
        this.tag = tag;
        this.module = module;
        this.id = id;
    }

    public void info(String msg) {
        TraceUtils.record(this, "I", msg, null);
    }

    public void error(String msg) {
        TraceUtils.record(this, "E", msg, null);
    }

    /** A line tied to a request's mid, so the trace can be followed across the RPC. */
    public void bridgeTo(String msg, String mid) {
        TraceUtils.record(this, "I", msg, mid);
    }

    /** The runnable, run later on any thread, still records under this trace. */
    public Runnable wrapRunnable(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                WKTrace previous = TraceUtils.CURRENT.get();
                TraceUtils.CURRENT.set(WKTrace.this);
                try {
                    runnable.run();
                } finally {
                    TraceUtils.CURRENT.set(previous);
                }
            }
        };
    }
}
