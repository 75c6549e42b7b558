package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures kept in insertion order, distinct by name.
 */
public class MeasureSet {

    private List<Measure> measures;

    public static MeasureSet create() {
        return new MeasureSet();
    }

    private MeasureSet() {
        measures = new ArrayList<Measure>(3);
    }

    /**
     * Check whether the measure values come from the measures defined by this
     * measure set.
     *
     * @param mvs
     *            the measure values.
     * @return true if the measure values come from the measures defined by this
     *         measure set.
     */
    public boolean matches(MeasureValues mvs) {
        // The constructor always sets this list, so null values always fail, even for an empty
        // set.
        if (measures != null) {
            if (mvs == null) {
                return false;
            }

            // Each measure must be present and within its bounds. Values not in the set are
            // allowed.
            for (Measure measure : measures) {
                String measureName = measure.getName();
                if (!mvs.containsKey(measureName)) {
                    return false;
                }

                MeasureValue mv = mvs.getMeasureValue(measureName);
                if (!measure.accepts(mv)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Add a new measure to the measure set.
     */
    public MeasureSet addMeasure(Measure measure) {
        // A same-named measure is ignored; the first one added keeps its bounds.
        boolean exist = measures.contains(measure);
        if (!exist) {
            measures.add(measure);
        }
        return this;
    }

    /**
     * Get the measure by the given name.
     */
    public Measure getMeasure(String name) {
        // Linear scan; returns null when no name matches.
        for (Measure m : measures) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Get all measures.
     */
    public List<Measure> getMeasures() {
        // The live list, so changes here bypass the duplicate check in addMeasure.
        return measures;
    }

    /**
     * Fill the missing measures with default values.
     */
    public void fillDefaults(MeasureValues mvs) {
        if (measures != null && mvs != null) {
            for (Measure measure : measures) {
                // Only measures with a constant are filled. Keys mapped to null are filled too.
                if (measure.getConstantValue() != null && mvs.getMeasureValue(measure.getName()) == null) {
                    mvs.put(measure.getName(), measure.getConstantValue());
                }
            }
        }
    }
}
