/*
 * Accumulates commits in memory and turns them into JSON on demand. commit copies the dimensions
 * and the non-null measure values, then adds them into the sum for those dimensions and bumps its
 * count. dump writes one JSON value per dimension set, in the order each set first appeared. Both
 * methods lock the event, so a dump never sees a half-applied commit.
 */
package com.alibaba.wukong.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registered metric's committed measure values, summed per set of dimension values, with how
 * many commits each sum holds.
 */
public class StatAggregateEvent extends Event {

    /**
     * sums and counts always hold the same keys; a null key stands for commits made without
     * dimensions.
     */
    private final Map<DimensionValues, MeasureValues> sums = new LinkedHashMap<DimensionValues, MeasureValues>();
    private final Map<DimensionValues, Integer> counts = new LinkedHashMap<DimensionValues, Integer>();

    public StatAggregateEvent(Integer eventId, String module, String monitorPoint) {
        super(eventId, module, monitorPoint, null);
    }

    /** Adds checked values; copies are kept, so the caller may reuse its own. */
    public synchronized void commit(DimensionValues dimensions, MeasureValues measures) {
        DimensionValues key = null;
        if (dimensions != null) {
            // The copy is sized to the number of dimensions it copies.
            key = DimensionValues.create(dimensions.getMap().size()).putAll(dimensions);
        }
        MeasureValues copy = MeasureValues.create();
        for (Map.Entry<String, MeasureValue> e : measures.getMap().entrySet()) {
            // Measures that are null or hold a null value are dropped, so they are neither summed
            // nor dumped.
            if (e.getValue() != null && e.getValue().getValue() != null) {
                copy.put(e.getKey(), e.getValue().getValue());
            }
        }
        MeasureValues sum = sums.get(key);
        if (sum == null) {
            sums.put(key, copy);
            counts.put(key, 1);
        } else {
            sum.add(copy);
            // Three commits with equal dimensions leave a count of 3 beside a single summed entry.
            counts.put(key, counts.get(key) + 1);
        }
    }

    @Override
    public synchronized JsonObject dump() {
        JsonObject json = super.dump();
        JsonArray values = new JsonArray();
        for (Map.Entry<DimensionValues, MeasureValues> e : sums.entrySet()) {
            JsonObject value = new JsonObject();
            if (e.getKey() != null) {
                // Commits without dimensions dump with no "dimensions" key.
                value.put("dimensions", e.getKey().getMap());
            }
            JsonObject measures = new JsonObject();
            for (Map.Entry<String, MeasureValue> m : e.getValue().getMap().entrySet()) {
                measures.put(m.getKey(), m.getValue().getValue());
            }
            value.put("measures", measures);
            value.put("count", counts.get(e.getKey()));
            values.add(value);
        }
        // The values array is added to the JSON that Event.dump builds.
        json.put("values", values);
        return json;
    }
}
