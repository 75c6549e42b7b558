package com.alibaba.wukong.auth;

/**
 * A hook handed to the parser; see {@link ParseListener} and {@link ExtraTypeProcessor}.
 */
public interface ParseProcessor {
}
