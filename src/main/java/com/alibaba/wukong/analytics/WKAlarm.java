package com.alibaba.wukong.analytics;

import java.util.Map;

/**
 * An alarm the SDK raises: module, kind, description and details.
 */
public class WKAlarm {

    public String moduleName;

    public Map<String, String> extra;

    public int subtype;

    public String desc;
}
