/*
 * Forwards debug and warning messages, with their tag, straight to Android's Log.
 */
package com.alibaba.doraemon;

import android.util.Log;

/**
 * Doraemon's log.
 */
public class DoraemonLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
