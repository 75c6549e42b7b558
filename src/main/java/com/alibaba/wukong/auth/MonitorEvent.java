package com.alibaba.wukong.auth;

/**
 * An aggregate the app monitor uploads.
 */
public interface MonitorEvent {

    /** The aggregate as JSON. */
    JsonObject dump();
}
