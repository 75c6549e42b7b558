package com.alibaba.wukong.auth;

import android.app.Application;

/**
 * The monitor's foreground manager settings: check interval (ms), report interval (s) and
 * whether it logs.
 */
public class fx {

    private static Application sApplication;
    private static int sCheckIntervalMs;
    private static int sReportIntervalSec;
    private static boolean sLog = true;

    public static void init(Application application) {
        sApplication = application;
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
