package com.alibaba.wukong.auth;

import android.util.Log;

/**
 * The app's own view of the analytics log, switched on by AnalyticsManager.enableLog, each line
 * under the app's prefix.
 */
public class AnalyticsLogger {

    private static volatile String sPrefix = "";
    private static volatile boolean sEnabled;

    public static void setPrefix(String prefix) {
        sPrefix = prefix == null ? "" : prefix;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    static void log(String tag, String msg) {
        if (sEnabled) {
            Log.i(sPrefix + tag, String.valueOf(msg));
        }
    }
}
