/*
 * Builds and caches reflection metadata per class, keyed by the Class object in a static
 * concurrent map. On a cache miss it collects the fields that FieldIdChecker accepts, records each
 * one's FieldId value, raw type and generic type in a FieldInfo, and notes whether the class
 * declares a method named decode; the resulting ClassMeta is shared by every later call for that
 * class.
 */
package com.alibaba.wukong.auth;

import com.laiwang.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache metadata for a class
 */
public class ClassMetaCache {

    /**
     * Meta caches based on Concurrenthashmap.
     */
    private static ConcurrentHashMap<Class<?>, ClassMeta> metaCache = new ConcurrentHashMap<Class<?>, ClassMeta>();

    public static ClassMeta getMeta(Class<?> clazz) {
        // A hit returns the stored ClassMeta with no reflection work; a miss rebuilds everything
        // below.
        ClassMeta classMeta = metaCache.get(clazz);
        if (classMeta == null) {
            // getDeclaredFields sees only this class's own fields, not inherited ones, so a
            // superclass's FieldId fields are not included; the list keeps the order reflection
            // returns.
            Field[] declaredFields = clazz.getDeclaredFields();
            List<FieldInfo> fieldArray = new ArrayList<FieldInfo>();
            
            for (Field field : declaredFields) {
                if (FieldIdChecker.isMarshalField(field)) {
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.field = field;
                    fieldInfo.fieldId = field.getAnnotation(FieldId.class).value();
                    fieldInfo.fieldType = field.getType();
                    fieldInfo.genericType = field.getGenericType();
                    fieldArray.add(fieldInfo);
                }
            }

            boolean hasDecodeMethod = false;
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                // Any declared method named decode counts, whatever its parameters or return type;
                // inherited methods are not checked.
                if ("decode".equals(method.getName())) {
                    hasDecodeMethod = true;
                    break;
                }
            }
            
            classMeta = new ClassMeta(clazz, fieldArray, hasDecodeMethod);
            // putIfAbsent keeps whichever entry was stored first, but this call still returns the
            // instance it just built.
            metaCache.putIfAbsent(clazz, classMeta);
        }
        return classMeta;
    }

    public static class ClassMeta {
        public Class<?> marshalClass;
        public List<FieldInfo> fields;
        public boolean hasDecodeMethod = true;
        
        private ClassMeta(Class<?> marshalClass, List<FieldInfo> fields, boolean hasDecodeMethod) {
            this.marshalClass = marshalClass;
            this.fields = fields;
            this.hasDecodeMethod = hasDecodeMethod;
        }
    }
}
