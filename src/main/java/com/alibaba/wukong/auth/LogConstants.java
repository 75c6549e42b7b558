/*
 * Exposes the aggregation log type's string form as a shared constant.
 */
package com.alibaba.wukong.auth;

public class LogConstants {

    public static final String aggregationLog = LogType.AGGREGATION_LOG.toString();

}
