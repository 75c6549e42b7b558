package com.alibaba.wukong.auth;

import android.util.Log;

/**
 * The usage-tracking runtime's log: level 1 lines show with debug on, level 2 lines only with
 * verbose on too; errors always show.
 */
public class Logger {

    private static volatile boolean sDebug;
    private static volatile boolean sVerbose;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setVerbose(boolean verbose) {
        sVerbose = verbose;
    }

    public static void log(int level, String tag, String msg) {
        if (sDebug && (level < 2 || sVerbose)) {
            Log.d("UT." + tag, String.valueOf(msg));
        }
        AnalyticsLogger.log(tag, msg);
    }

    public static void error(int level, String tag, String msg) {
        Log.e("UT." + tag, String.valueOf(msg));
        AnalyticsLogger.log(tag, msg);
    }
}
