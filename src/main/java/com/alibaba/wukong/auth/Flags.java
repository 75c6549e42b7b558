package com.alibaba.wukong.auth;

/**
 * Uniform management of flag
 */
public final class Flags {

    /**
     * A global switch, off by default. Any code may change it at runtime.
     */
    public static boolean enabled = false;

}
