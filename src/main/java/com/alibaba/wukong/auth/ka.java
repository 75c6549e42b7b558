package com.alibaba.wukong.auth;

/**
 * Control types of tracked controls; the name is the control's prefix in records.
 */
public enum ka {
    Button
}
