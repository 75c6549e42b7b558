package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.List;

public class DimensionRules {
    private List<Dimension> dimensions;

    public static DimensionRules create() {
        return new DimensionRules();
    }

    /** Adds a dimension that dimension values must hold (its constant, if any, fills a missing one). */
    public DimensionRules addDimension(Dimension dimension) {
        if (dimensions == null) {
            dimensions = new ArrayList<Dimension>(3);
        }
        dimensions.add(dimension);
        return this;
    }

    /**
     * Check whether the dimension values come from the dimension rules.
     *
     * @param dvs
     *            the dimension values.
     * @return true if the dimension values come from the dimension rules.
     */
    public boolean matches(DimensionValues dvs) {
        // With no rules, anything matches, null included.
        if (dimensions != null) {
            if (dvs == null) {
                return false;
            }

            // Only key presence is checked, so a key mapped to null passes. Extra keys are
            // allowed.
            for (Dimension dimension : dimensions) {
                if (!dvs.containsKey(dimension.getName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Fill the missing dimensions with default values.
     *
     * @param dvs
     *            the dimension values to fill data into.
     */
    public void fillDefaults(DimensionValues dvs) {
        if (dimensions != null && dvs != null) {
            for (Dimension dimension : dimensions) {
                // Only dimensions with a constant are filled. Non-null values are kept, and a key
                // mapped to null is overwritten.
                if (dimension.getConstantValue() != null && dvs.getValue(dimension.getName()) == null) {
                    dvs.put(dimension.getName(), dimension.getConstantValue());
                }
            }
        }
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }
}
