/*
 * Process-wide entry point for sampling decisions. It builds one MonitorSampling per EventType,
 * seeded with that type's default, and keeps one random seed. isSampled compares that seed with
 * the most specific threshold set for the type, module and page. The static setSampling methods
 * change thresholds, and ConfigLoader calls them while applying remote config.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SamplingManager {
    /**
     * volatile makes the double-checked lock in getInstance work, so another thread never sees a
     * partly built instance.
     */
    private static volatile SamplingManager instance;

    private Map<EventType, MonitorSampling> monitorSamplings;
    private int randomSeed;
    private SamplingManager() {
        monitorSamplings = new HashMap<EventType, MonitorSampling>();
        for (EventType type : EventType.getAllTypes()) {
            MonitorSampling ms = new MonitorSampling(type, type.getDefaultSampling());
            monitorSamplings.put(type, ms);
        }
    }

    public static SamplingManager getInstance() {
        if (instance == null) {
            synchronized (SamplingManager.class) {
                if (instance == null) {
                    instance = new SamplingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts config loading through AppMonitorBootstrap, then draws the seed. Until init runs the
     * seed stays 0, which passes every threshold above 0.
     */
    public void init(Context context, Handler handler) {
        AppMonitorBootstrap.start(context, handler);
        refreshRandomSeed();
    }

    public static boolean isSampled(EventType type, String module, String page) {
        return getInstance().checkSampled(type, module, page);
    }

    public boolean checkSampled(EventType type, String module, String page) {
        MonitorSampling ms = monitorSamplings.get(type);
        if (ms != null) {
            return ms.shouldSample(randomSeed, module, page);
        } else {
            return false;
        }
    }

    /**
     * The seed lies in 0..9999 and is shared by every check, so decisions stay the same between
     * refreshes. Example: a threshold of 2500 lets seeds 0..2499 pass, about a quarter of draws.
     */
    public void refreshRandomSeed() {
        Random r = new Random(System.currentTimeMillis());
        randomSeed = r.nextInt(10000);
    }

    /**
     * A null type is ignored, and a type with no MonitorSampling is skipped in applySampling.
     */
    public static void setSampling(EventType type, String module, String page,
            int sampling) {
        if (type != null) {
            getInstance().applySampling(type, module, page, sampling);
        }
    }

    /**
     * A null page sets the module default. setDefaultSampling also passes a null module, which
     * sets the type-wide default.
     */
    public static void setSampling(EventType type, String module, int sampling) {
        setSampling(type, module, null, sampling);
    }

    public static void setDefaultSampling(EventType type, int sampling) {
        setSampling(type, null, sampling);
    }

    private void applySampling(EventType type, String module, String page, int sampling) {
        MonitorSampling ms = monitorSamplings.get(type);
        if (ms != null) {
            ms.setSampling(module, page, sampling);
        }
    }

}
