package com.alibaba.wukong.im;

import com.alibaba.wukong.analytics.WKTrace;

/**
 * A trace of the IM module: lines recorded through the SDK's trace log.
 */
public class ImTrace {

    final WKTrace mTrace;

    ImTrace(WKTrace trace) {
        mTrace = trace;
    }

    public void info(String msg) {
        mTrace.info(msg);
    }

    public void error(String msg) {
        mTrace.error(msg);
    }
}
