package com.alibaba.wukong.auth;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Properties as "key=value" texts.
 */
public class PropertyUtils {

    /** The entries as "key=value"; null for null. */
    public static String[] toKvArray(Properties properties) {
        if (properties == null) {
            return null;
        }
        List<String> kvs = new ArrayList<String>();
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            kvs.add(e.getKey() + "=" + e.getValue());
        }
        return kvs.toArray(new String[0]);
    }

    /** A new set: base's entries, then over's on top. Either may be null. */
    public static Properties merge(Properties over, Properties base) {
        Properties merged = new Properties();
        if (base != null) {
            merged.putAll(base);
        }
        if (over != null) {
            merged.putAll(over);
        }
        return merged;
    }

    /** "key=value" entries joined with ","; null for none. */
    public static String propertiesToString(Properties properties) {
        String[] kvs = toKvArray(properties);
        return kvs == null || kvs.length == 0 ? null : TextUtils.join(",", kvs);
    }
}
