/*
 * Serves the binder in three ways. isPrimitive picks the types that are bound as single values
 * rather than beans. getFieldDeserializers keeps per class the setters TypeUtils computes, and
 * createInstance builds beans through their no-argument constructor.
 */
package com.alibaba.wukong.auth;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which types are plain values, and the cached property setters of each bean type.
 */
public class MappingConfig {

    private static final MappingConfig GLOBAL = new MappingConfig();

    private final Map<Class<?>, Map<String, FieldDeserializer>> deserializers =
            new ConcurrentHashMap<Class<?>, Map<String, FieldDeserializer>>();

    public static MappingConfig getGlobalInstance() {
        return GLOBAL;
    }

    public boolean isPrimitive(Class<?> clazz) {
        // Date subclasses count as values too, since the check is isAssignableFrom.
        return clazz.isPrimitive() || clazz == Boolean.class || clazz == Character.class
                || clazz == Byte.class || clazz == Short.class || clazz == Integer.class
                || clazz == Long.class || clazz == Float.class || clazz == Double.class
                || clazz == BigInteger.class || clazz == BigDecimal.class || clazz == String.class
                || Date.class.isAssignableFrom(clazz);
    }

    public Map<String, FieldDeserializer> getFieldDeserializers(Class<?> clazz) {
        Map<String, FieldDeserializer> setters = deserializers.get(clazz);
        // Setters are computed on the first request for a class and reused afterwards.
        if (setters == null) {
            setters = TypeUtils.computeSetters(clazz);
            deserializers.put(clazz, setters);
        }
        return setters;
    }

    public Object createInstance(Class<?> clazz) {
        try {
            // setAccessible lets a private constructor be used; a class without a no-argument
            // constructor, or one that cannot be instantiated, ends in an AuthException naming the
            // class.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new AuthException("create instance error, class " + clazz.getName(), e);
        }
    }
}
