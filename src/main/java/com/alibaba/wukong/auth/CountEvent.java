/*
 * Keeps a running count and sum for one monitor point and adds both to the base event's JSON.
 */
package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * A counter: how many values were committed and their sum.
 */
public class CountEvent extends Event {

    private int count;
    private double value;

    public CountEvent(Integer eventId, String module, String monitorPoint) {
        this(eventId, module, monitorPoint, null);
    }

    public CountEvent(Integer eventId, String module, String monitorPoint, Map<String, String> extraArgs) {
        super(eventId, module, monitorPoint, extraArgs);
    }

    /**
     * Both add and dump hold this object's lock, so a dump sees the count and the sum together;
     * add(2.5) then add(1.5) dumps count 2 and value 4.0.
     */
    public synchronized void add(double value) {
        count++;
        this.value += value;
    }

    @Override
    public synchronized JsonObject dump() {
        JsonObject json = super.dump();
        json.put("count", count);
        json.put("value", value);
        return json;
    }
}
