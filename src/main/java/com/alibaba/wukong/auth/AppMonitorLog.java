/*
 * Wraps android.util.Log behind one global enabled switch; debug and log always print under the
 * fixed tag "AppMonitor", and print accepts any tag.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

public class AppMonitorLog {
    public static boolean enabled = true;

    public static void debug(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void log(int level, String msg) {
        print(level, "AppMonitor", msg);
    }

    public static void print(final int level, final String tag, final String message) {
        if (enabled) {
            // Levels other than the five handled constants, such as Log.ASSERT, match no case and
            // print nothing.
            switch (level) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            }
        }
    }

}
