/*
 * Insertion-ordered map from dimension name to value, with chainable put and merge. equals and
 * hashCode depend only on the map's pairs, so two instances holding the same pairs match as hash
 * keys. The LinkedHashMap keeps iteration order, but that order plays no part in equality.
 */
package com.alibaba.wukong.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionValues {
    protected Map<String, String> map;

    public static DimensionValues create(int capacity) {
        return new DimensionValues(capacity);
    }

    /**
     * Protected so that subclasses can build on it; capacity is only the initial size hint.
     */
    protected DimensionValues(int capacity) {
        map = new LinkedHashMap<String, String>(capacity);
    }

    public DimensionValues put(String key, String value) {
        map.put(key, value);
        return this;
    }

    /**
     * Add multiple dimension values into this one.
     *
     * @param dvs
     *            the values to add.
     * @return the dimension values with the combined value.
     */
    public DimensionValues putAll(DimensionValues dvs) {
        // Entries from dvs overwrite existing keys with the same name. dvs itself must not be
        // null, but a null inner map is tolerated.
        Map<String, String> m = dvs.getMap();
        if (m != null) {
            for (Map.Entry<String, String> entry : m.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return this;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public String getValue(String name) {
        return map.get(name);
    }

    /**
     * Returns the backing map itself, so changes made through it alter this object's equals and
     * hashCode.
     */
    public Map<String, String> getMap() {
        return this.map;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((map == null) ? 0 : map.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DimensionValues other = (DimensionValues) obj;
        if (map == null) {
            if (other.map != null) {
                return false;
            }
        } else if (!map.equals(other.map)) {
            return false;
        }
        return true;
    }

}
