package com.alibaba.doraemon;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.alibaba.doraemon.impl.statistics.StatisticsImpl;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.utils.AndroidTools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The artifact host: modules register their artifacts by name at init, and the SDK looks them
 * up with getArtifact.
 */
public class Doraemon {

    public static final int MODE_DEBUG = 1;
    public static final int MODE_GRAY = 2;
    public static final int MODE_RELEASE = 3;

    /** Manifest meta-data naming the running mode: "debug", "gray" or "release". */
    public static final String META_MODE = "doraemon.mode";

    private static final Map<String, Object> sArtifacts = new ConcurrentHashMap<String, Object>();
    private static Context sContext;
    private static int sMode = MODE_RELEASE;

    public static synchronized void init(Context context) {
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext();
        String mode = AndroidTools.getMetaData(sContext, META_MODE);
        if (mode == null) {
            sMode = (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? MODE_DEBUG : MODE_RELEASE;
        } else {
            sMode = "debug".equals(mode) ? MODE_DEBUG : "gray".equals(mode) ? MODE_GRAY : MODE_RELEASE;
        }
        sArtifacts.put("LIFECYCLE", new LifecycleMonitor((Application) sContext));
        // Statistics start with the app's key from its manifest; it gives no channel or secret.
        StatisticsImpl statistics = new StatisticsImpl(sContext);
        sArtifacts.put("STATISTICS", statistics);
        statistics.initTBS((Application) sContext, null, sMode, WKManager.getAppKey(sContext), null);
    }

    /** The running mode: from the manifest meta-data, else debug for a debuggable app. */
    public static int getRunningMode() {
        return sMode;
    }

    /** The artifact registered under name, or null. */
    public static Object getArtifact(String name) {
        return sArtifacts.get(name);
    }
}
