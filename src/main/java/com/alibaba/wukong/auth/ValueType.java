package com.alibaba.wukong.auth;

/**
 * Value type.
 */
public enum ValueType {

    /**
     * Type for null value.
     */
    NIL,
    
    /**
     * Type for boolean value.
     */
    BOOLEAN,
    
    /**
     * Type for integer value.
     */
    INTEGER,
    
    /**
     * Type for float value.
     */
    FLOAT,
    
    /**
     * Type for array of value.
     */
    ARRAY,
    
    /**
     * Type for map value.
     */
    MAP,
    
    /**
     * Type for date value.
     */
    DATE,
    
    /**
     * Type for raw value.
     */
    RAW
}
