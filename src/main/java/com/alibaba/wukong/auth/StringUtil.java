/*
 * Offers null-tolerant string checks and a conversion of boxed primitives and other objects to
 * text.
 */
package com.alibaba.wukong.auth;

/**
 * StringUtil
 */
public class StringUtil {

	/**
	 * is empty string?
	 */
	public static boolean isEmpty(final String s) {
		return s == null || s.length() <= 0;
	}

	public static boolean isNotEmpty(final String s) {
		return !isEmpty(s);
	}

	/**
	 * Returns "" for null. Strings come back unchanged, and each boxed type yields its usual
	 * decimal or literal text, so Integer 42 gives "42" and Double 1.5 gives "1.5"; other objects
	 * use toString.
	 */
	public static String convertObjectToString(Object data) {
		if (data != null) {
			if (data instanceof String) {
				return ((String) data).toString();
			} else if (data instanceof Integer) {
				return "" + ((Integer) data).intValue();
			} else if (data instanceof Long) {
				return "" + ((Long) data).longValue();
			} else if (data instanceof Double) {
				return "" + ((Double) data).doubleValue();
			} else if (data instanceof Float) {
				return "" + ((Float) data).floatValue();
			} else if (data instanceof Short) {
				return "" + ((Short) data).shortValue();
			} else if (data instanceof Byte) {
				return "" + ((Byte) data).byteValue();
			} else if (data instanceof Boolean) {
				return ((Boolean) data).toString();
			} else if (data instanceof Character) {
				return ((Character) data).toString();
			} else {
				return data.toString();
			}
		}
		return "";
	}
}
