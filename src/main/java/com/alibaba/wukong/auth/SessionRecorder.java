package com.alibaba.wukong.auth;

import android.text.TextUtils;

/**
 * The latest records of the session, kept in memory as short lines.
 */
public class SessionRecorder {

    private final ActionLog mLog = new ActionLog();

    public void record(String page, int eventId, String arg1, String arg2, String arg3, String[] kvs) {
        mLog.addAction(page + "|" + eventId + "|" + arg1 + "|" + arg2 + "|" + arg3
                + (kvs == null ? "" : "|" + TextUtils.join(",", kvs)));
    }

    public void clear() {
        mLog.clear();
    }
}
