package com.alibaba.wukong.auth;

/**
 * The app monitor's switch: with it off, nothing is recorded.
 */
public class MonitorSettings {

    public static volatile boolean enabled = true;
}
