/*
 * Keeps one Event per Metric so that repeated reports for the same module, monitor point and extra
 * arguments go to the same Event object.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCache {

    private Map<Metric, Event> cache;

    public EventCache() {
        cache = new HashMap<Metric, Event>();
    }

    public List<Event> getEvents() {
        return new ArrayList<Event>(cache.values());
    }

    public int size() {
        return cache.size();
    }

    public Event getOrCreateEvent(Integer eventId, String module, String mp, Map<String, String> extraArgs,
                               Class<? extends Event> type) {
        Metric metric;
        Event event = null;
        // STAT events reuse the Metric registered in MetricRegistry, so an unregistered module and
        // point pair gives a null metric and a null result; other events build a Metric on the
        // spot.
        if (eventId == EventType.STAT.getEventId()) {
            metric = MetricRegistry.getInstance().find(module, mp);
        } else {
            metric = new Metric(module, mp, extraArgs);
        }

        if (metric != null) {
            // Metric equality and hashing use only module, monitor point and extraArgs, so a fresh
            // Metric with the same three values finds the earlier entry.
            if (cache.containsKey(metric)) {
                event = cache.get(metric);
            } else {
                synchronized (EventCache.class) {
                    // The requested class picks the constructor; CountEvent and AlarmEvent take
                    // the extra arguments only when they are non-null.
                    if (type == CountEvent.class) {
                        if (extraArgs != null) {
                            event = new CountEvent(eventId, module, mp, extraArgs);
                        } else {
                            event = new CountEvent(eventId, module, mp);
                        }
                    } else if (type == AlarmEvent.class) {
                        if (extraArgs != null) {
                            event = new AlarmEvent(eventId, module, mp, extraArgs);
                        } else {
                            event = new AlarmEvent(eventId, module, mp);
                        }
                    } else if (type == StatAggregateEvent.class) {
                        // StatAggregateEvent is built without extraArgs even when they are given.
                        event = new StatAggregateEvent(eventId, module, mp);
                    }
                    cache.put(metric, event);
                }
            }
        }

        return event;
    }

}
