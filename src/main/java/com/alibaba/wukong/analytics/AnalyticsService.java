package com.alibaba.wukong.analytics;

import com.alibaba.wukong.auth.AuthService;

/**
 * Raises the SDK's alarms: each is written to the trace log and uploaded with the last minute of
 * it.
 */
public class AnalyticsService {

    private static final AnalyticsService sInstance = new AnalyticsService();

    public static AnalyticsService getInstance() {
        return sInstance;
    }

    public void alarm(WKAlarm alarm) {
        String text = "[ALARM] " + alarm.moduleName + "/" + alarm.subtype + " " + alarm.desc + " " + alarm.extra;
        TraceUtils.errorOnce("[TAG] Alarm", text, alarm.moduleName);
        long now = System.currentTimeMillis();
        TraceUtils.upload(now - 60 * 1000, now, alarm.subtype, String.valueOf(AuthService.getInstance().getOpenId()), text);
    }
}
