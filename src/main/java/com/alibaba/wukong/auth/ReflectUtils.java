package com.alibaba.wukong.auth;

/**
 * Reflective calls of optional classes.
 */
public class ReflectUtils {

    /** The result of the class's static no-argument method; null when it can not be called. */
    public static Object invokeStaticMethod(Class<?> clazz, String method) {
        try {
            return clazz.getMethod(method).invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
