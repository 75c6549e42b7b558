/*
 * Base for reading one named property from a bean; subclasses supply get, which may throw, and a
 * transient flag callers can check.
 */
package com.alibaba.wukong.auth;

/**
 * Reads one property of a bean.
 */
public abstract class FieldGetter {

    private final String name;
    private final boolean isTransient;

    protected FieldGetter(String name, boolean isTransient) {
        this.name = name;
        this.isTransient = isTransient;
    }

    public String getName() {
        return name;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public abstract Object get(Object bean) throws Exception;
}
