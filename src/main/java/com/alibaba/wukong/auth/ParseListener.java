package com.alibaba.wukong.auth;

/**
 * Told of each name in the text that the bound object has no property for.
 */
public interface ParseListener extends ParseProcessor {

    void processExtra(Object object, String key, Object value);
}
