/*
 * Routes IM logging to the SDK trace log under module "im"; debug writes only to Android's log,
 * while error writes to both.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.analytics.TraceUtils;

/**
 * The IM module's logging, on the SDK's trace log under module "im". newTrace/release and
 * startTrace/endTrace are the same pair; release and endTrace accept null.
 */
public class ImLogger {

    private static final String MODULE = "im";

    /**
     * Starts an SDK trace under module "im" and wraps it; pair each call with release so the trace
     * is ended.
     */
    public static ImTrace newTrace(String tag) {
        return new ImTrace(TraceUtils.startTrace(tag, MODULE));
    }

    public static void release(ImTrace trace) {
        if (trace != null) {
            TraceUtils.endTrace(trace.mTrace);
        }
    }

    public static ImTrace startTrace(String tag) {
        return newTrace(tag);
    }

    public static void endTrace(ImTrace trace) {
        release(trace);
    }

    public static void log(String tag, String msg) {
        TraceUtils.infoOnce(tag, msg, MODULE);
    }

    /**
     * Records the line against the given message id through the trace log's bridgeTo.
     */
    public static void logWithMid(String mid, String tag, String msg) {
        TraceUtils.bridgeTo(tag, msg, mid, MODULE);
    }

    public static void logError(String tag, String msg) {
        TraceUtils.errorOnce(tag, msg, MODULE);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Unlike logError, which writes only the trace log, this also writes logcat.
     */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        TraceUtils.errorOnce(tag, msg, MODULE);
    }
}
