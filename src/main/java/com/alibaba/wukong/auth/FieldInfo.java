package com.alibaba.wukong.auth;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Field meta information for complex object.
 */
public class FieldInfo {
    /**
     * Reflection data for one field accepted by FieldIdChecker. fieldId is taken from its FieldId
     * annotation.
     */
    public Field field;
    public Class<?> fieldType;
    public int fieldId;
    public Type genericType;
}
