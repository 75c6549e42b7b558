package com.alibaba.doraemon;

import android.app.Application;
import android.content.Context;

import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The artifact host: modules register their artifacts by name at init, and the SDK looks them
 * up with getArtifact.
 */
public class Doraemon {

    private static final Map<String, Object> sArtifacts = new ConcurrentHashMap<String, Object>();
    private static Context sContext;

    public static synchronized void init(Context context) {
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext();
        sArtifacts.put("LIFECYCLE", new LifecycleMonitor((Application) sContext));
    }

    /** The artifact registered under name, or null. */
    public static Object getArtifact(String name) {
        return sArtifacts.get(name);
    }
}
