package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * An aggregate of one monitor point (and its extra arguments) over an upload interval.
 */
public abstract class Event implements MonitorEvent {

    protected final Integer eventId;
    protected final String module;
    protected final String monitorPoint;
    protected final Map<String, String> extraArgs;

    protected Event(Integer eventId, String module, String monitorPoint, Map<String, String> extraArgs) {
        this.eventId = eventId;
        this.module = module;
        this.monitorPoint = monitorPoint;
        this.extraArgs = extraArgs;
    }

    /** The point and its extra arguments; subclasses add their values. */
    @Override
    public synchronized JsonObject dump() {
        JsonObject json = new JsonObject();
        json.put("page", module);
        json.put("monitorPoint", monitorPoint);
        if (extraArgs != null) {
            json.putAll(extraArgs);
        }
        return json;
    }
}
