package com.alibaba.wukong.auth;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The monitor's manager: init starts the app monitor (its upload path on the plugin bus, sampling
 * and the periodic uploads, on the main thread). The other settings are the foreground check
 * interval (ms), report interval (s) and whether it logs.
 */
public class fx {

    private static Application sApplication;
    private static int sCheckIntervalMs;
    private static int sReportIntervalSec;
    private static boolean sLog = true;
    private static final LogMessagePlugin sLogPlugin = new LogMessagePlugin();

    public static void init(Application application) {
        sApplication = application;
        Handler handler = new Handler(Looper.getMainLooper());
        AnalyticsManager.getInstance().registerPlugin(FlowbackPlugin.getInstance(), true);
        PluginMessageBus.getInstance().registerPlugin(sLogPlugin, true);
        SamplingManager.getInstance().init(application, handler);
        StatisticsAlarm.start(handler);
    }

    public static void u(int checkIntervalMs) {
        sCheckIntervalMs = checkIntervalMs;
    }

    public static void t(int reportIntervalSec) {
        sReportIntervalSec = reportIntervalSec;
    }

    public static void f(boolean log) {
        sLog = log;
    }
}
