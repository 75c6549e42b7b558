package com.alibaba.wukong.auth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object value: a map of names to values, in the order they were put.
 */
public class JsonObject extends JsonCodec implements Map<String, Object> {

    private final Map<String, Object> map;

    public JsonObject() {
        this(16);
    }

    public JsonObject(int initialCapacity) {
        map = new LinkedHashMap<String, Object>(initialCapacity);
    }

    /** The value under key as a JsonObject (maps and beans are converted); null when absent. */
    public JsonObject getJsonObject(String key) {
        return (JsonObject) toJsonCompatible(map.get(key));
    }

    /** The value under key as a JsonArray (collections and arrays are converted); null when absent. */
    public JsonArray getJsonArray(String key) {
        return (JsonArray) toJsonCompatible(map.get(key));
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
