package com.alibaba.wukong.auth;

/**
 * Kinds of records; a record of the app monitor's aggregates is marked with AGGREGATION_LOG.
 */
public enum LogType {
    AGGREGATION_LOG
}
