/*
 * Routes the monitor calls to shared singletons: register hands a Metric to MetricRegistry, and
 * each commit, success or fail goes through records before it reaches EventRepository with its
 * type's event id. Durations work differently: begin and end act on a StatEvent cached per point
 * and are not gated by records; only commit is.
 */
package com.alibaba.wukong.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app monitor's front: metric registration, timed durations and committed values (STAT),
 * counters (COUNTER) and success rates (ALARM). A value is recorded only while the monitor is on,
 * its type open and its point sampled.
 */
public class UtClient {

    public static void register(String module, String mp, MeasureSet measures) {
        register(module, mp, measures, null);
    }

    public static void register(String module, String mp, MeasureSet measures, DimensionRules dimensions) {
        MetricRegistry.getInstance().register(new Metric(module, mp, measures, dimensions));
    }

    /**
     * Short-circuits in order, so sampling is consulted only once the global switch and the type's
     * open flag both pass.
     */
    private static boolean records(EventType type, String module, String mp) {
        return MonitorSettings.enabled && type.isOpen() && SamplingManager.isSampled(type, module, mp);
    }

    public static class DurationStatistics {

        /** One transaction per point, so that its begin and end calls meet. */
        private static final Map<String, StatEvent> sTransactions = new ConcurrentHashMap<String, StatEvent>();

        /**
         * Keys points as module$mp; for example, module net with point load gives net$load. The
         * first call for a key creates and stores the StatEvent that later begin and end calls
         * reuse.
         */
        private static StatEvent transactionOf(String module, String mp) {
            String key = module + "$" + mp;
            StatEvent transaction = sTransactions.get(key);
            if (transaction == null) {
                transaction = createStatEvent(module, mp);
                sTransactions.put(key, transaction);
            }
            return transaction;
        }

        public static void begin(String module, String mp, String measure) {
            transactionOf(module, mp).begin(measure);
        }

        public static void end(String module, String mp, String measure) {
            transactionOf(module, mp).end(measure);
        }

        /**
         * Only this overload checks records; the other commit overloads reach the repository
         * through it.
         */
        public static void commit(String module, String mp, DimensionValues dimensions, MeasureValues measures) {
            if (records(EventType.STAT, module, mp)) {
                EventRepository.getInstance().commitStat(EventType.STAT.getEventId(), module, mp, dimensions, measures);
            }
        }

        /** The value is for the metric's first measure; an unregistered point records nothing. */
        public static void commit(String module, String mp, DimensionValues dimensions, double value) {
            // The measure name comes from the registered metric: with measures time then size,
            // commit(m, p, 12.5) records {time: 12.5}. A null or empty measure set also records
            // nothing.
            Metric metric = MetricRegistry.getInstance().find(module, mp);
            if (metric != null && metric.getMeasureSet() != null && !metric.getMeasureSet().getMeasures().isEmpty()) {
                String measure = metric.getMeasureSet().getMeasures().get(0).getName();
                commit(module, mp, dimensions, MeasureValues.create().put(measure, value));
            }
        }

        public static void commit(String module, String mp, double value) {
            commit(module, mp, null, value);
        }

        /**
         * Returns a new StatEvent on each call; unlike transactionOf it stores nothing, so each
         * caller gets its own transaction.
         */
        public static StatEvent createStatEvent(String module, String mp) {
            return new StatEvent(EventType.STAT.getEventId(), module, mp, null);
        }
    }

    public static class CounterStatistics {

        public static void commit(String module, String mp, double value) {
            commit(module, mp, null, value);
        }

        public static void commit(String module, String mp, String arg, double value) {
            if (records(EventType.COUNTER, module, mp)) {
                EventRepository.getInstance().commitCount(EventType.COUNTER.getEventId(), module, mp, arg, value);
            }
        }
    }

    public static class RateStatistics {

        public static void success(String module, String mp) {
            success(module, mp, null);
        }

        /**
         * Success passes null for both the error code and the message.
         */
        public static void success(String module, String mp, String arg) {
            if (records(EventType.ALARM, module, mp)) {
                EventRepository.getInstance().commitRate(EventType.ALARM.getEventId(), module, mp, arg, null, null);
            }
        }

        public static void fail(String module, String mp, String errorCode, String errorMsg) {
            fail(module, mp, null, errorCode, errorMsg);
        }

        /**
         * A null errorCode is sent as an empty string, so a failure never carries the null code
         * that success sends; errorMsg passes as given.
         */
        public static void fail(String module, String mp, String arg, String errorCode, String errorMsg) {
            if (records(EventType.ALARM, module, mp)) {
                EventRepository.getInstance().commitRate(EventType.ALARM.getEventId(), module, mp, arg,
                        errorCode == null ? "" : errorCode, errorMsg);
            }
        }
    }
}
