package com.alibaba.wukong.auth;

public class NumberParser {

    /**
     * Parse integer from a string. This returns null if the string passed in is
     * empty or the value could not be converted to integer.
     */
    public static Integer parseInteger(String s) {

        if (StringUtil.isNotEmpty(s)) {
            try {
                // No trimming. Out-of-range input such as "3000000000" falls through to null.
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    /**
     * Parse double from a string. This returns null if the string passed in is
     * empty or the value could not be converted to double.
     */
    public static Double parseDouble(String s) {
        if (StringUtil.isNotEmpty(s)) {
            try {
                // Surrounding whitespace is trimmed, and "NaN" and "Infinity" are accepted.
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
            }
        }

        return null;
    }

}
