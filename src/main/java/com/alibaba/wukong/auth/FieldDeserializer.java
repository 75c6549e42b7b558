package com.alibaba.wukong.auth;

import java.lang.reflect.Type;

/**
 * Sets one property (a bean field or setter, a map key or a list slot) to a parsed value.
 */
public abstract class FieldDeserializer {

    private final Type fieldType;

    protected FieldDeserializer(Type fieldType) {
        this.fieldType = fieldType;
    }

    public Type getFieldType() {
        return fieldType;
    }

    public abstract void setValue(Object target, Object value);
}
