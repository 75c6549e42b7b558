package com.alibaba.wukong.auth;

/**
 * Storage names of the tracking runtime.
 */
public class ConfigConstants {

    /** The directory of the runtime's shared stores. */
    public static final String CONFIG_DIR = ".UTSystemConfig/Global";
}
