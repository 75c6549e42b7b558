package com.alibaba.wukong.auth;

/**
 * Enum interface for codes and values.
 */
public interface CodeHolder {
    /**
     * Return the code value of the enum.
     */
    int valueOf();
}
