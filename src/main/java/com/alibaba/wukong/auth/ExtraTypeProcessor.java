package com.alibaba.wukong.auth;

import java.lang.reflect.Type;

/**
 * Gives the type to parse an unmatched name's value as; null leaves it untyped.
 */
public interface ExtraTypeProcessor extends ParseProcessor {

    Type getExtraType(Object object, String key);
}
