/*
 * Subclass of AnalyticsBase that adds no members and inherits all behaviour unchanged.
 */
package com.alibaba.wukong.auth;

public class AnalyticsDelegate extends AnalyticsBase{
}
