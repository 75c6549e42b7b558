/*
 * Holds the session's reserved properties and start time in static volatile fields, so any thread
 * reading them sees the latest value set.
 */
package com.alibaba.wukong.auth;

import java.util.Properties;

/**
 * The session's reserved properties and start time, which go into every record.
 */
public class SessionManager {

    private static volatile Properties sProperties = new Properties();
    private static volatile long sTimestamp;

    public static void setProperties(Properties properties) {
        // Null becomes an empty set, so readers need no null check.
        sProperties = properties == null ? new Properties() : properties;
    }

    public static Properties getProperties() {
        // Returns the stored object itself.
        return sProperties;
    }

    public static void setTimestamp(long timestamp) {
        sTimestamp = timestamp;
    }

    public static long getTimestamp() {
        return sTimestamp;
    }
}
