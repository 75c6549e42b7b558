/*
 * Declares the STATISTICS artifact that Doraemon.init registers and starts through initTBS.
 * Offline duration events are keyed by one id, a type and subtype pair, or several ids at once,
 * and sub-durations are timed under them. Registered StatisticsListeners hear of finished events
 * and of user changes. The monitor side covers timed durations bracketed by start and end calls,
 * counts, success and failure rates, warning and fault events, and metrics described by measure
 * and dimension sets.
 */
package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.wukong.auth.DimensionRules;
import com.alibaba.wukong.auth.DimensionValues;
import com.alibaba.wukong.auth.MeasureSet;
import com.alibaba.wukong.auth.MeasureValues;

/**
 * The STATISTICS artifact: usage tracking and the app monitor (durations, counters, rates and
 * registered metrics), and offline duration events for listeners.
 */
public interface Statistics {

    /** Durations timed by one instance. */
    interface AtomStatistics {
        void startDurationStatistics(String module, String monitorPoint, String measure);

        void endDurationStatistics(String module, String monitorPoint, String measure);
    }

    /**
     * Doraemon.init calls this with a null ttid and appSecret, its running mode and the manifest
     * app key.
     */
    void initTBS(Application application, String ttid, int mode, String appKey, String appSecret);

    void uninitTBS();

    void setUid(String id);

    String getUid();

    /**
     * Compare DurationEvent, which is built either from one id or from a type and subtype.
     */
    void startOffLineDurationStatistics(String eventId);

    void endOffLineDurationStatistics(String eventId);

    /**
     * In DurationEvent, starting a sub-event twice under the same id opens it once, and ending an
     * id that was never started is ignored.
     */
    void startOffLineSubDurationStatistics(String eventId, String subEventId);

    void endOffLineSubDurationStatistics(String eventId, String subEventId);

    void startOffLineDurationStatistics(String eventType, String eventSubType);

    void endOffLineDurationStatistics(String eventType, String eventSubType);

    void startOffLineSubDurationStatistics(String eventType, String eventSubType, String subEventId);

    void endOffLineSubDurationStatistics(String eventType, String eventSubType, String subEventId);

    /**
     * The array forms take several event ids for the same sub-event.
     */
    void startOffLineSubDurationStatistics(String[] eventId, String subEventId);

    void endOffLineSubDurationStatistics(String[] eventId, String subEventId);

    void removeOffLineDurationStatistics(String eventId);

    void startDurationStatistics(String module, String monitorPoint, String measure);

    void endDurationStatistics(String module, String monitorPoint, String measure);

    void commitCountEvent(String module, String monitorPoint, double measure);

    void commitCountEvent(String module, String monitorPoint, String measure, double value);

    void commitRateSuccess(String module, String monitorPoint);

    void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg);

    void commitRateSuccess(String module, String monitorPoint, String arg);

    void commitRateFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg);

    void registerMeasure(String module, String monitorPoint, String measureName);

    void register(String module, String monitorPoint, MeasureSet measures);

    void register(String module, String monitorPoint, MeasureSet measures, DimensionRules dimensions);

    void commit(String module, String monitorPoint, DimensionValues dimensionValues, MeasureValues measureValues);

    void commit(String module, String monitorPoint, DimensionValues dimensionValues, double measure);

    void commit(String module, String monitorPoint, double measure);

    void commitWarnEvent(String module, String monitorPoint, String errorCode, double value);

    void commitWarnEvent(String module, String monitorPoint, String errorCode, double value, String[] args);

    void commitFaultEvent(int errorCode);

    void recordStatistics(int type, String name, String... args);

    void uploadStatistics();

    AtomStatistics getAtomStatistics();

    /**
     * Listeners receive DurationEvent objects whose fields are public and mutable.
     */
    void registerStatisticsListener(StatisticsListener listener);

    void unregisterStatisticsListener(StatisticsListener listener);
}
