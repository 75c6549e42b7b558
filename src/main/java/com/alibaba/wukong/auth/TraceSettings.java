package com.alibaba.wukong.auth;

/**
 * Whether pages are tracked in easy-trace mode (by activity, with trace configuration); off
 * unless switched on.
 */
public class TraceSettings {

    private static final TraceSettings sInstance = new TraceSettings();

    private volatile boolean mEasyTrace;

    public static TraceSettings getInstance() {
        return sInstance;
    }

    public boolean isEasyTraceEnabled() {
        return mEasyTrace;
    }

    public void setEasyTraceEnabled(boolean enabled) {
        mEasyTrace = enabled;
    }
}
