/*
 * Holds static SDK-wide settings: module versions joined into the user agent, the app key read
 * from manifest meta-data, a fixed online environment and a cached pool of daemon threads.
 * Connection listeners are wrapped and handed to LWP as state listeners.
 */
package com.alibaba.wukong;

import android.content.Context;
import android.os.Build;

import com.alibaba.wukong.utils.AndroidTools;
import com.laiwang.protocol.android.LWP;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK-wide settings: module versions, the app key from the manifest, the shared executor and
 * the connection listeners.
 */
public class WKManager {

    /** Manifest meta-data holding the app key. */
    public static final String META_APP_KEY = "wk.appKey";

    /**
     * A TreeMap keeps modules sorted by name, so the version string does not depend on
     * registration order; setting a module again replaces its version.
     */
    private static final Map<String, Integer> sVersions = new TreeMap<String, Integer>();

    /**
     * Threads are created on demand and reused while idle; daemon threads do not keep the JVM
     * alive. Their names run wk-1, wk-2 and so on.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wk-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized void setVersion(String module, int version) {
        sVersions.put(module, version);
    }

    /** The modules' versions, e.g. "au19.sy0". */
    protected static synchronized String getWKVersion() {
        // Example: registering sy=0 and then au=19 gives "au19.sy0", with names sorted, each
        // followed by its number and joined by dots; with no versions registered the result is
        // empty.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : sVersions.entrySet()) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(e.getKey()).append(e.getValue());
        }
        return sb.toString();
    }

    public static String getAppKey(Context context) {
        return AndroidTools.getMetaData(context, META_APP_KEY);
    }

    public static WKConstants.Environment getEnvironment() {
        return WKConstants.Environment.ONLINE;
    }

    public static String getUserAgent(Context context) {
        // With no versions registered, the string ends in "WK/" with nothing after it.
        return context.getPackageName() + " Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ") WK/" + getWKVersion();
    }

    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * Each call passes LWP a fresh wrapper, and nothing here keeps a reference to it for later
     * removal.
     */
    public static void registerConnectionListener(final ConnectionListener listener) {
        LWP.addStateListener(new LWP.StateListener() {
            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onDisconnected(String reason) {
                listener.onDisconnected(reason);
            }
        });
    }
}
