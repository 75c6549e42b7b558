/*
 * Converts loosely typed values into the tracker's parameter types; null gives null, false or 0
 * rather than an error.
 */
package com.alibaba.wukong.auth;

import java.util.Properties;

/**
 * Reads queued call arguments back as the types the tracker takes.
 */
public class ValueConverter {

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(Object value) {
        // Only a Boolean true or the text "true" in any case gives true; "yes" or 1 give false.
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public static int getInt(Object value) {
        // Numbers are narrowed, so 3.9 gives 3, while text must parse, so "3.9" throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString());
    }

    public static long getLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString());
    }

    public static double getDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : value == null ? 0 : Double.parseDouble(value.toString());
    }

    public static Properties getProperties(Object value) {
        return value instanceof Properties ? (Properties) value : null;
    }
}
