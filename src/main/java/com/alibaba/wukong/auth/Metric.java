/*
 * Describes one monitored item by module and monitor point, with optional dimension rules, measure
 * set and extra arguments. Identity for hashing and equality uses only module, monitor point and
 * extra arguments, which lets EventCache and MetricRegistry treat separately built instances as
 * the same metric; matches checks a log entry's dimension and measure values against the optional
 * rules.
 */
package com.alibaba.wukong.auth;

import java.util.Map;
import java.util.UUID;

/**
 * 监控项定义.
 */
public class Metric {

    /**
     * Built lazily by getKey and cleared by resetKey.
     */
    private String cachedKey;
    private final String module;
    private final String monitorPoint;
    private DimensionRules dimensionSet;
    private MeasureSet measureSet;
    private final Map<String, String> extraArgs;

    public Metric(String module, String mp, Map<String, String> extraArgs) {
        this(module, mp, null, null, extraArgs);
    }

    public Metric(String module, String mp, MeasureSet measureSet, DimensionRules dimensionSet) {
        this(module, mp, measureSet, dimensionSet, null);
    }

    public Metric(String module, String mp, MeasureSet measureSet,
            DimensionRules dimensionSet, Map<String, String> extraArgs) {
        this.module = module;
        this.monitorPoint = mp;
        this.dimensionSet = dimensionSet;
        this.measureSet = measureSet;
        this.extraArgs = extraArgs;
    }

    public synchronized String getKey() {
        if (this.cachedKey == null) {
            // The random UUID makes each key unique, so two equal Metrics still have different
            // keys, and a new key is made after every resetKey.
            this.cachedKey = UUID.randomUUID().toString() + "$" + module + "$" + monitorPoint;
        }

        return this.cachedKey;
    }

    public void resetKey() {
        this.cachedKey = null;
    }

    /**
     * 判定当前的日志实例是否符合当前的metric定义
     */
    public boolean matches(DimensionValues dimension, MeasureValues measure) {
        boolean dimensionMatched;
        // A missing dimension rule set accepts every dimension value.
        if (this.dimensionSet != null) {
            dimensionMatched = this.dimensionSet.matches(dimension);
        } else {
            dimensionMatched = true;
        }

        boolean measureMatched;
        if (this.measureSet != null) {
            // Measures are checked only after the dimensions match; any dimension mismatch gives
            // false at once.
            if (dimensionMatched) {
                measureMatched = this.measureSet.matches(measure);
            } else {
                measureMatched = false;
            }
        } else {
            // With no measure set the result is the dimension outcome alone, so a Metric with
            // neither set matches everything.
            measureMatched = dimensionMatched;
        }

        return measureMatched;
    }

    public String getModule() {
        return module;
    }

    public String getMonitorPoint() {
        return monitorPoint;
    }

    public DimensionRules getDimensionSet() {
        return dimensionSet;
    }

    public MeasureSet getMeasureSet() {
        return measureSet;
    }

    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Hash covers the same three fields equals compares, keeping the two consistent; for null
        // extraArgs, module "a" and point "b": 31, then 31*31+97 = 1058, then 31*1058+98 = 32896.
        result = prime * result + ((this.extraArgs == null) ? 0 : this.extraArgs.hashCode());
        result = prime * result + ((this.module == null) ? 0 : this.module.hashCode());
        result = prime * result + ((this.monitorPoint == null) ? 0 : this.monitorPoint.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // The exact class must match, so an instance of a subclass never equals a plain Metric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Metric other = (Metric) obj;
        if (this.extraArgs == null) {
            if (other.extraArgs != null) {
                return false;
            }
        } else if (!this.extraArgs.equals(other.extraArgs)) {
            return false;
        }

        if (this.module == null) {
            if (other.module != null) {
                return false;
            }
        } else if (!this.module.equals(other.module)) {
            return false;
        }

        if (this.monitorPoint == null) {
            if (other.monitorPoint != null) {
                return false;
            }
        } else if (!this.monitorPoint.equals(other.monitorPoint)) {
            return false;
        }

        return true;
    }
}
