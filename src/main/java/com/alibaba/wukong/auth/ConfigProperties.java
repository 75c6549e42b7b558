/*
 * Process-wide singleton holding one shared Properties set that callers merge into, read or clear
 * under the instance lock.
 */
package com.alibaba.wukong.auth;

import java.util.Properties;

public class ConfigProperties {

    private static ConfigProperties instance = new ConfigProperties();
    private Properties properties = new Properties();
    
    private ConfigProperties() {

    }
    
    public static ConfigProperties getInstance() {
    
        return instance;
    }
    
    public synchronized void addProperties(Properties aProperties) {
    
        if (aProperties != null) {
        
            // Keys already present are overwritten by the new values.
            properties.putAll(aProperties);
        }
    }
    
    public synchronized Properties getProperties() {
    
        // Returns the live shared object rather than a copy, so changes made through it bypass
        // this lock.
        return this.properties;
    }
    
    public synchronized void clearProperties() {

        this.properties.clear();
    }
}
