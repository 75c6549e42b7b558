/*
 * Root of the sampling tree for one EventType: a default threshold plus per-module ModuleSampling
 * tables that are created when first needed. shouldSample descends from module to page, so the
 * most specific level that is set decides.
 */
package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

class MonitorSampling {
    private int defaultSampling;
    private Map<String, ModuleSampling> moduleSamplings;
    @SuppressWarnings("unused")
    private EventType monitorType;

    public MonitorSampling(EventType type, int defaultValue) {
        defaultSampling = defaultValue;
        monitorType = type;
    }

    public boolean shouldSample(int randomSeed, String module, String page) {
        if (moduleSamplings != null) {
            ModuleSampling table = moduleSamplings.get(module);
            if (table != null) {
                return table.shouldSample(randomSeed, page);
            }
        }

        // Only modules without a table use this default. A module given just a page rule samples
        // its other pages against the module default, which starts at 0, and not against this
        // value.
        return (randomSeed < defaultSampling);
    }

    /**
     * A null module sets the type-wide default and ignores page.
     */
    public synchronized void setSampling(String module, String page, int value) {
        if (module == null) {
            defaultSampling = value;
        } else {
            if (moduleSamplings == null) {
                moduleSamplings = new HashMap<String, ModuleSampling>();
            }

            ModuleSampling table = moduleSamplings.get(module);
            if (table == null) {
                table = new ModuleSampling(module);
                moduleSamplings.put(module, table);
            }

            table.setSampling(page, value);
        }
    }
}
