/*
 * Null-safe conversions that return a default instead of throwing.
 */
package com.alibaba.wukong.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Null-safe conversions.
 */
public class Utils {

    /** 0 for null or text that is no int. */
    public static int toInt(String value) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4.2" or overflowing
            // text gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** URL-encoded UTF-8; null stays null. */
    public static String utf8Encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback to the raw text does not normally run.
            return value;
        }
    }

    public static long longValue(Long value) {
        return value == null ? 0L : value;
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }

    public static boolean booleanValue(Boolean value) {
        // Null counts as false, so unboxing never throws.
        return value != null && value;
    }
}
