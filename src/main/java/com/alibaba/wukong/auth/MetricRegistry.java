/*
 * Single shared list of registered Metric definitions, created on first use; register skips
 * duplicates and find looks a metric up by module and monitor point.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存当前注册的metric信息.
 */
public class MetricRegistry {

    private static MetricRegistry instance = null;
    public List<Metric> metrics;

    public static MetricRegistry getInstance() {
        if (instance == null) {
            int initSize = 3;
            instance = new MetricRegistry(initSize);
        }

        return instance;
    }

    private MetricRegistry(int initSize) {
        metrics = new ArrayList<Metric>(initSize);
    }

    public void register(Metric metric) {
        // contains uses Metric.equals, so a metric equal in module, point and extra arguments is
        // not added twice.
        if (!metrics.contains(metric)) {
            metrics.add(metric);
        }
    }

    public Metric find(String module, String mp) {
        if ((module == null) || (mp == null) || metrics == null) {
            return null;
        }

        for (Metric m : metrics) {
            // The first registered metric with this module and point wins, whatever its extra
            // arguments.
            if ((m.getModule().equals(module)) && (m.getMonitorPoint().equals(mp))) {
                return m;
            }
        }

        return null;
    }
}
