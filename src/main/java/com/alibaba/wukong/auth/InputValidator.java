package com.alibaba.wukong.auth;

/**
 * Record fields are joined with "||" and one record is one line, so neither may appear in a
 * value.
 */
public class InputValidator {

    public static boolean isValidValue(String value) {
        return value == null || (!value.contains("\n") && !value.contains("||"));
    }

    public static boolean isValidEventId(String eventId) {
        return !StringUtil.isEmpty(eventId) && isValidValue(eventId);
    }
}
