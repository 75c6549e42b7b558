package com.alibaba.wukong.auth;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app monitor's aggregates, one cache per event id until that id is uploaded, and the open
 * duration transactions (StatEvent) by uuid.
 */
public class EventRepository {

    private static final EventRepository sInstance = new EventRepository();

    /** A duration transaction: its point, dimensions, and measures begun and ended. */
    private static class Transaction {
        final Integer eventId;
        final String module;
        final String monitorPoint;
        DimensionValues dimensions;
        final Map<String, Long> begins = new HashMap<String, Long>();
        final MeasureValues values = MeasureValues.create();

        Transaction(Integer eventId, String module, String monitorPoint) {
            this.eventId = eventId;
            this.module = module;
            this.monitorPoint = monitorPoint;
        }
    }

    private final Map<Integer, EventCache> caches = new HashMap<Integer, EventCache>();
    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();

    public static EventRepository getInstance() {
        return sInstance;
    }

    private EventCache cacheOf(Integer eventId) {
        EventCache cache = caches.get(eventId);
        if (cache == null) {
            cache = new EventCache();
            caches.put(eventId, cache);
        }
        return cache;
    }

    private Transaction transactionOf(String uuid, Integer eventId, String module, String mp) {
        Transaction transaction = transactions.get(uuid);
        if (transaction == null) {
            transaction = new Transaction(eventId, module, mp);
            transactions.put(uuid, transaction);
        }
        return transaction;
    }

    private static Map<String, String> extraArgs(String arg) {
        return arg == null ? null : Collections.singletonMap("arg", arg);
    }

    public synchronized void commitCount(Integer eventId, String module, String mp, String arg, double value) {
        Event event = cacheOf(eventId).getOrCreateEvent(eventId, module, mp, extraArgs(arg), CountEvent.class);
        ((CountEvent) event).add(value);
    }

    /** A success when errorCode is null, else a failure with the code and message. */
    public synchronized void commitRate(Integer eventId, String module, String mp, String arg, String errorCode,
            String errorMsg) {
        AlarmEvent event = (AlarmEvent) cacheOf(eventId).getOrCreateEvent(eventId, module, mp, extraArgs(arg),
                AlarmEvent.class);
        if (errorCode == null) {
            event.success();
        } else {
            event.fail(errorCode, errorMsg);
        }
    }

    /**
     * Values of a registered metric: missing ones get the defaults, then they must match its
     * dimensions and measures (ranges included), or they are refused.
     */
    public synchronized void commitStat(Integer eventId, String module, String mp, DimensionValues dimensions,
            MeasureValues measures) {
        Metric metric = MetricRegistry.getInstance().find(module, mp);
        if (metric == null) {
            AppMonitorLog.debug("metric not registered. module: " + module + " monitorPoint: " + mp);
            return;
        }
        if (metric.getDimensionSet() != null) {
            metric.getDimensionSet().fillDefaults(dimensions);
        }
        if (metric.getMeasureSet() != null) {
            metric.getMeasureSet().fillDefaults(measures);
        }
        if (!metric.matches(dimensions, measures)) {
            AppMonitorLog.debug("values refused. module: " + module + " monitorPoint: " + mp);
            return;
        }
        Event event = cacheOf(eventId).getOrCreateEvent(eventId, module, mp, null, StatAggregateEvent.class);
        ((StatAggregateEvent) event).commit(dimensions, measures);
    }

    public synchronized void beginStatEvent(String uuid, Integer eventId, String module, String mp, String measure) {
        transactionOf(uuid, eventId, module, mp).begins.put(measure, SystemClock.elapsedRealtime());
    }

    public synchronized void setStatEventDimensions(String uuid, Integer eventId, String module, String mp,
            DimensionValues dimensions) {
        transactionOf(uuid, eventId, module, mp).dimensions = dimensions;
    }

    /**
     * Ends a measure begun in the transaction with its duration in ms. The transaction is committed
     * once it holds every measure of its metric, or at once with commitNow.
     */
    public synchronized void endStatEvent(String uuid, String measure, boolean commitNow) {
        Transaction transaction = transactions.get(uuid);
        Long begin = transaction == null ? null : transaction.begins.remove(measure);
        if (begin == null) {
            return;
        }
        transaction.values.put(measure, (double) (SystemClock.elapsedRealtime() - begin));
        Metric metric = MetricRegistry.getInstance().find(transaction.module, transaction.monitorPoint);
        boolean complete = commitNow || metric == null || metric.getMeasureSet() == null;
        if (!complete) {
            complete = true;
            for (Measure m : metric.getMeasureSet().getMeasures()) {
                complete &= transaction.values.containsKey(m.getName());
            }
        }
        if (complete) {
            transactions.remove(uuid);
            commitStat(transaction.eventId, transaction.module, transaction.monitorPoint, transaction.dimensions,
                    transaction.values);
        }
    }

    /** Uploads the aggregates of this event id and starts them over. */
    public void uploadEvent(int eventId) {
        EventCache cache;
        synchronized (this) {
            cache = caches.remove(eventId);
        }
        if (cache == null) {
            return;
        }
        List<MonitorEvent> logs = new ArrayList<MonitorEvent>();
        for (Event event : cache.getEvents()) {
            if (event != null) {
                logs.add(event);
            }
        }
        Map<String, String> record = new HashMap<String, String>();
        record.put(LogField.EVENTID.toString(), Integer.toString(eventId));
        if (LogSender.getInstance().getUserId() != null) {
            record.put(LogField.USERID.toString(), LogSender.getInstance().getUserId());
            record.put(LogField.USERNICK.toString(), LogSender.getInstance().getUserNick());
        }
        EventUploader.uploadEvents(Collections.singletonMap(EventMessage.parse(record), logs));
    }

    /** A record handed back through the plugin bus: uploaded as it is, if it has an event id. */
    public void onFlowback(Map<String, String> record) {
        if (NumberParser.parseInteger(record.get(LogField.EVENTID.toString())) != null) {
            EventUploader.uploadEvent(new FlowbackEvent(record));
        }
    }
}
