/*
 * Holds the sampling thresholds of one module: a module-wide default plus optional per-page
 * overrides. A seed counts as sampled when it is below the threshold that applies.
 */
package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

class ModuleSampling {
    @SuppressWarnings("unused")
	private String module;
    /**
     * Starts at 0, so pages without an override are not sampled until a default is set.
     */
    private int defaultSampling = 0;
    private Map<String, PageSampling> pageSamplings;

    public ModuleSampling(String name) {
        module = name;
    }

    /**
     * A page with its own entry uses only that threshold, even when it is lower than the default.
     * Example: with default 500, page home at 100 and seed 300, other pages are sampled but home
     * is not.
     */
    public boolean shouldSample(int randomSeed, String page) {
        if (pageSamplings != null) {
            PageSampling pageSampling = pageSamplings.get(page);
            if (pageSampling != null) {
                return pageSampling.isSampled(randomSeed);
            }
        }

        return (randomSeed < defaultSampling);
    }

    /**
     * A null page sets the module default. Otherwise the page entry is created on first use and
     * updated in place.
     */
    public synchronized void setSampling(String page, int value) {
        if (page == null) {
            defaultSampling = value;
        } else {
            if (pageSamplings == null) {
                pageSamplings = new HashMap<String, PageSampling>();
            }

            PageSampling sampling = pageSamplings.get(page);
            if (sampling == null) {
                sampling = new PageSampling(page);
                pageSamplings.put(page, sampling);
            }

            sampling.setSampling(value);
        }
    }
}
