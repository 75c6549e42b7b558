/*
 * Describes a named numeric measure with an optional constant default and optional inclusive
 * bounds. accepts checks a value against those bounds. equals and hashCode use only the name, so a
 * list or set treats two measures with the same name as one whatever their bounds.
 */
package com.alibaba.wukong.auth;

public class Measure {

    protected Double minValue;
    protected Double maxValue;
    protected String name;
    protected Double constantValue;

    public Measure(String name) {
        this(name, null);
    }

    public Measure(String name, Double constantValue) {
        // Sets minValue to 0, so this constructor and the one-argument one reject negative values;
        // pass null as min to the four-argument form for no lower bound.
        this(name, constantValue, 0D, null);
    }

    public Measure(String name, Double constantValue, Double minValue,
            Double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.name = name;
        this.constantValue = constantValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public String getName() {
        return name;
    }

    public Double getConstantValue() {
        return constantValue;
    }

    /**
     * Return true if the value can be accepted by this measure.
     */
    public boolean accepts(MeasureValue mv) {
        Double v = mv.getValue();
        // Bounds are inclusive: with min 0 and max 100, both 0 and 100 pass, while -1 and 100.5
        // fail. A null value always fails. The negated comparisons let NaN pass any bounds.
        return v != null && (minValue == null || !(v < minValue))
                && (maxValue == null || !(v > maxValue));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Measure other = (Measure) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

}
