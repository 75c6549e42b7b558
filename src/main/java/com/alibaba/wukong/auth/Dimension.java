package com.alibaba.wukong.auth;

/**
 * A named dimension of a metric, with an optional constant that fills it when a value is missing.
 */
public class Dimension {

    private final String name;
    private final String constantValue;

    public Dimension(String name) {
        this(name, null);
    }

    public Dimension(String name, String constantValue) {
        this.name = name;
        this.constantValue = constantValue;
    }

    public String getName() {
        return name;
    }

    public String getConstantValue() {
        return constantValue;
    }
}
