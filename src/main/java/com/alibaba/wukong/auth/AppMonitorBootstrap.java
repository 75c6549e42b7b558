/*
 * Starts the optional remote sampling configuration only when the ConfigContainer class can be
 * loaded at runtime. start probes the classpath once, stores the result in configAvailable and
 * hands scheduling to ConfigLoader. loadConfig relies on that flag, so it does nothing until start
 * has run.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.os.Handler;

public class AppMonitorBootstrap {
    final static String CONFIG_NAME = "motu_appmonitor";
    final static String CONFIG_KEY = CONFIG_NAME + "_config";

    private static boolean configAvailable = false;
    private static boolean initialized = false;

    public static void start(Context context, Handler handler) {
        // After the first call sets initialized, later calls do nothing, so the probe and the
        // first scheduled task happen once per process.
        if (!initialized) {
            checkConfigContainer();
            if (configAvailable) {
                // ConfigContainer is only used when it is on the classpath
                ConfigLoader.loadAndSchedule(context, handler);
            }

            initialized = true;
        }
    }

    public static void loadConfig(Context ctx) {
        if (configAvailable) {
            ConfigLoader.loadConfig(ctx);
        }
    }

    private static void checkConfigContainer() {
        try {
            // The class is looked up by name so that ConfigLoader, which imports ConfigContainer,
            // is only reached when that class exists.
            Class.forName("com.taobao.wswitch.business.ConfigContainer");
            configAvailable = true;
        } catch (ClassNotFoundException e) {
            configAvailable = false;
        }
    }

}
