/*
 * Insertion-ordered map from measure name to MeasureValue, filled with put. add merges another set
 * into this one key by key.
 */
package com.alibaba.wukong.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeasureValues {
    private Map<String, MeasureValue> map;

    public static MeasureValues create() {
        return new MeasureValues(5);
    }

    public static MeasureValues create(int capacity) {
        return new MeasureValues(capacity);
    }

    private MeasureValues(int capacity) {
        map = new LinkedHashMap<String, MeasureValue>(capacity);
    }

    /**
     * Wraps the primitive in a new MeasureValue with no offset and returns this for chaining,
     * unlike the MeasureValue overload.
     */
    public MeasureValues put(String key, double value) {
        map.put(key, new MeasureValue(value));
        return this;
    }

    public void put(String key, MeasureValue value) {
        map.put(key, value);
    }

    public MeasureValue getMeasureValue(String name) {
        return map.get(name);
    }

    public Map<String, MeasureValue> getMap() {
        return this.map;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public void add(MeasureValues t) {
        // Only keys already in this map are merged, so keys present only in t are ignored. A key
        // missing from t passes null, which MeasureValue.add skips.
        for (String str : map.keySet()) {
            MeasureValue selfMeasureValue = map.get(str);
            MeasureValue measureValue2 = t.getMeasureValue(str);
            selfMeasureValue.add(measureValue2);
        }
    }
}
