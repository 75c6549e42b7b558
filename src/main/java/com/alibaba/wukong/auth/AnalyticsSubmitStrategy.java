package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * Queues built record texts for upload with the usage records. Priority "3" (the app monitor's
 * aggregates, already gathered over an interval) is uploaded at once; others wait for a batch.
 */
public class AnalyticsSubmitStrategy {

    private static final AnalyticsSubmitStrategy sInstance = new AnalyticsSubmitStrategy();

    public static AnalyticsSubmitStrategy getInstance() {
        return sInstance;
    }

    /** Dropped while no runtime runs, or when the text is not a record. */
    public void submit(String log, String priority) {
        LogStore store = LogSender.getInstance().getLogStore();
        Map<String, String> record = AnalyticsBase.parseLog(log);
        if (store != null && record != null) {
            store.addLog(record);
            if ("3".equals(priority)) {
                store.flushNow();
            }
        }
    }
}
