/*
 * Counts outcomes of one monitored operation: success() and fail() add to the totals, fail() also
 * tallying per error code, and dump() extends the base event's JSON with both totals and an errors
 * array. All three synchronize on the event, so a dump never sees a half-recorded failure.
 */
package com.alibaba.wukong.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A success rate: the successes, and the failures per error code with the code's last message.
 */
public class AlarmEvent extends Event {

    private int successCount;
    private int failCount;
    /**
     * Both maps are keyed by error code and insertion-ordered, so dump lists codes in the order
     * they first failed.
     */
    private final Map<String, String> errorMsgs = new LinkedHashMap<String, String>();
    private final Map<String, Integer> errorCounts = new LinkedHashMap<String, Integer>();

    public AlarmEvent(Integer eventId, String module, String monitorPoint) {
        this(eventId, module, monitorPoint, null);
    }

    public AlarmEvent(Integer eventId, String module, String monitorPoint, Map<String, String> extraArgs) {
        super(eventId, module, monitorPoint, extraArgs);
    }

    public synchronized void success() {
        successCount++;
    }

    public synchronized void fail(String errorCode, String errorMsg) {
        failCount++;
        // A repeated code keeps only its newest message: fail("E1","a") then fail("E1","b") gives
        // E1 errorMsg "b" and count 2.
        errorMsgs.put(errorCode, errorMsg);
        Integer count = errorCounts.get(errorCode);
        errorCounts.put(errorCode, count == null ? 1 : count + 1);
    }

    @Override
    public synchronized JsonObject dump() {
        JsonObject json = super.dump();
        json.put("successCount", successCount);
        json.put("failCount", failCount);
        JsonArray errors = new JsonArray();
        for (Map.Entry<String, Integer> e : errorCounts.entrySet()) {
            JsonObject error = new JsonObject();
            error.put("errorCode", e.getKey());
            error.put("errorMsg", errorMsgs.get(e.getKey()));
            error.put("count", e.getValue());
            errors.add(error);
        }
        json.put("errors", errors);
        return json;
    }
}
