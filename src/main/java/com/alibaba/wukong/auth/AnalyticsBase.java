package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * The text form of a usage record: the LogField values in their order, joined with "||" ("-"
 * for none). Entries under other keys are carried in RESERVES as "key=value".
 */
public class AnalyticsBase {

    public static String buildLogString(Map<String, String> record) {
        StringBuilder extra = new StringBuilder();
        for (Map.Entry<String, String> e : record.entrySet()) {
            if (!isField(e.getKey())) {
                extra.append(',').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (LogField field : LogField.values()) {
            String value = record.get(field.toString());
            if (field == LogField.RESERVES && extra.length() > 0) {
                value = StringUtil.isEmpty(value) ? extra.substring(1) : value + extra;
            }
            if (field.ordinal() > 0) {
                sb.append("||");
            }
            sb.append(StringUtil.isEmpty(value) ? "-" : value);
        }
        return sb.toString();
    }

    /** The record of a text buildLogString made; null when the text has another shape. */
    public static Map<String, String> parseLog(String log) {
        String[] parts = log == null ? new String[0] : log.split("\\|\\|", -1);
        if (parts.length != LogField.values().length) {
            return null;
        }
        Map<String, String> record = new HashMap<String, String>();
        for (LogField field : LogField.values()) {
            String value = parts[field.ordinal()];
            record.put(field.toString(), "-".equals(value) ? null : value);
        }
        return record;
    }

    private static boolean isField(String key) {
        for (LogField field : LogField.values()) {
            if (field.toString().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
