package com.alibaba.wukong.auth;

import android.app.Application;

import java.util.Properties;

/**
 * The usage-tracking front: settings made before init, init and uninit of the runtime, and the
 * tracking calls (a: pages and controls, b: switches, c: custom events, d: item selects).
 */
public class kb {

    /** The running runtime; null outside init..uninit. */
    static volatile SdkRuntime sRuntime;

    private static Application sApplication;
    private static String sChannel = "-";
    private static String sAppKey = "";
    private static String sAppSecret = "";
    private static boolean sDebug;
    private static boolean sVerbose;
    private static boolean sCrashReports;
    private static boolean sTrafficReports;
    private static boolean sNoSecuritySdk;
    private static boolean sCrashHandlerInstalled;

    public static void k(Application application) {
        sApplication = application;
    }

    /** The channel (ttid). */
    public static void aj(String channel) {
        sChannel = channel;
    }

    public static void o(String appKey, String appSecret) {
        sAppKey = appKey;
        sAppSecret = appSecret;
    }

    /** Debug mode: every record is uploaded at once. */
    public static void dy() {
        sDebug = true;
    }

    /** Records are not signed with the security SDK. */
    public static void dz() {
        sNoSecuritySdk = true;
    }

    /**
     * Builds and starts the runtime once: its parts, the session, the channel and credentials,
     * the configuration sync, and the start record.
     */
    public static synchronized void init() {
        if (sRuntime != null) {
            return;
        }
        SdkRuntime runtime = new SdkRuntime(sApplication, sAppKey);
        runtime.create();
        runtime.initComponents();
        runtime.init();
        PageTracker tracker = runtime.getEventTracker().getPageTracker();
        tracker.setChannel(sChannel);
        tracker.setAppCredentials(sAppKey, sAppSecret);
        if (sDebug) {
            tracker.enableDebug();
        }
        Logger.setVerbose(sVerbose);
        runtime.getSoftConfig().setUseSecuritySdk(!sNoSecuritySdk);
        runtime.getUploader().setTrafficReports(sTrafficReports);
        runtime.getSession().startSession();
        sRuntime = runtime;
        // The crash handler is installed once and reports through the runtime that is running.
        if (sCrashReports && !sCrashHandlerInstalled) {
            sCrashHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    SdkRuntime running = sRuntime;
                    if (running != null) {
                        running.getEventTracker().getPageTracker().commitException(error);
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, error);
                    }
                }
            });
        }
        runtime.getDefaultChannel().startAll();
        runtime.getTraceChannel().startAll();
        runtime.getTrafficTracker().reportInitUsage();
    }

    /** Stops the runtime: its configuration delivery ends and what is stored is uploaded. */
    public static synchronized void uninit() {
        SdkRuntime runtime = sRuntime;
        if (runtime != null) {
            sRuntime = null;
            runtime.shutdownChannel();
            runtime.getUploader().flush();
            LogSender.getInstance().detach();
        }
    }

    private static UtDispatcher dispatcher() {
        SdkRuntime runtime = sRuntime;
        if (runtime == null) {
            throw new IllegalStateException("kb.init first");
        }
        return runtime.getEventTracker();
    }

    private static String[] kvs(String params) {
        return StringUtil.isEmpty(params) ? new String[0] : params.split(",");
    }

    /** The account's id, also as its nick. */
    public static void updateUserAccount(String userId) {
        dispatcher().updateUserAccount(userId, userId);
    }

    public static void userRegister(String nick) {
        dispatcher().userRegister(nick);
    }

    /** Pages and controls. */
    public static class a {
        public static void a(String page, String params) {
            dispatcher().enterPage(page, kvs(params));
        }

        public static void b(String page, String params) {
            dispatcher().leavePage(page, kvs(params));
        }

        public static void a(ka type, String name, String... kvs) {
            dispatcher().clickControl(type.toString(), name, false, kvs);
        }

        public static void forceUpload() {
            dispatcher().forceUpload();
        }
    }

    /** Switches, made before init. */
    public static class b {
        /** Verbose logging. */
        public static void dD() {
            sVerbose = true;
        }

        /** Uncaught exceptions are reported. */
        public static void dE() {
            sCrashReports = true;
        }

        /** Going to the background records the traffic since the last time. */
        public static void dF() {
            sTrafficReports = true;
        }
    }

    /** Custom events. */
    public static class c {
        public static void a(String eventId, Properties properties) {
            dispatcher().commitEventBegin(eventId, properties);
        }

        public static void b(String eventId, Properties properties) {
            dispatcher().commitEventEnd(eventId, properties);
        }

        public static void a(String page, int eventId, Object arg1, Object arg2, Object arg3, String... args) {
            dispatcher().commitEventWithArgs(page, eventId, arg1, arg2, arg3, args);
        }

        /** An event of the id, on the current page. */
        public static void commitEvent(int eventId, Object arg1, Object arg2) {
            dispatcher().commitEvent(eventId, arg1, arg2);
        }
    }

    /** Item selects. */
    public static class d {
        public static void a(ka type, String name, int index) {
            dispatcher().selectControlItem(type.toString(), name, index, false);
        }
    }
}
