package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hits: the field map a tracker sends as one record.
 */
public class HitBuilders {

    /** Collects a hit's fields. */
    public static class HitBuilder {
        private final Map<String, String> mFields = new HashMap<String, String>();

        public HitBuilder setProperty(String key, String value) {
            if (key != null) {
                mFields.put(key, value);
            }
            return this;
        }

        public HitBuilder setProperties(Map<String, String> fields) {
            if (fields != null) {
                mFields.putAll(fields);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }
}
