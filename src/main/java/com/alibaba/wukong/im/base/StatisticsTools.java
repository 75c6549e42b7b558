/*
 * Thin static front for the Doraemon STATISTICS artifact, recording every measure under the module
 * name WK. Each method looks the artifact up on every call and simply skips its work when the
 * lookup returns null, so callers need no checks of their own. Events are registered with
 * register, timed with startDuration and endDuration or with a TimingStatistics bound to one event
 * and measure, and success rates, failure rates and fault codes are committed directly.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

/**
 * statistics tools
 * 
 */
public class StatisticsTools {
    /**
     * Statistics Module
     */
    public static final String MODULE = "WK";

    public static final String EVENT_SEND_MESSAGE = "send";

    public static final String EVENT_RECEIVE_FIRST_MESSAGE = "receiveFirst";

    public static final String EVENT_LIST_RPC_CONVERSATION = "listRpcConv";

    public static final String EVENT_LIST_LOCAL_CONVERSATION = "listLocalConv";

    public static final String MEASURE_TOTAL_TIME = "totalTime";

    /**
     * Fault codes passed to commitFaultEvent, one for text sends and one for image sends.
     */
    public static final int FAULT_SEND_TEXT = 24101;

    public static final int FAULT_SEND_IMAGE = 24102;

    public static void register(String event, String measure) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.registerMeasure(MODULE, event, measure);
        }
    }

    /**
     * Returns a TimingStatistics tied to the artifact's atom statistics; with no artifact it
     * returns an empty instance whose start and end do nothing, so callers need no null check.
     */
    public static TimingStatistics getTimingStatistics(String event, String measure) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            Statistics.AtomStatistics atomStatistics = statistics.getAtomStatistics();
            return new TimingStatistics(atomStatistics, event, measure);
        }
        return new TimingStatistics();
    }

    public static void startDuration(String event, String measure) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.startDurationStatistics(MODULE, event, measure);
        }
    }

    public static void endDuration(String event, String measure) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.endDurationStatistics(MODULE, event, measure);
        }
    }

    public static void commitRateSuccess(String event) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateSuccess(MODULE, event);
        }
    }

    public static void commitRateFailure(String event, String errCode, String errMsg) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateFail(MODULE, event, errCode, errMsg);
        }
    }

    public static void commitFaultEvent(int faultCode) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitFaultEvent(faultCode);
        }
    }

    /**
     * Holds one event and measure so a caller can start and end a timing without repeating them; a
     * null mStatistics, as from the no-arg constructor, turns both calls into no-ops.
     */
    public static class TimingStatistics {
        private Statistics.AtomStatistics mStatistics;

        private String mEvent;

        private String mMeasure;

        public TimingStatistics() {
        }

        public TimingStatistics(Statistics.AtomStatistics statistics, String event, String measure) {
            mStatistics = statistics;
            mEvent = event;
            mMeasure = measure;
        }

        public void start() {
            if (mStatistics != null) {
                mStatistics.startDurationStatistics(MODULE, mEvent, mMeasure);
            }
        }

        public void end() {
            if (mStatistics != null) {
                mStatistics.endDurationStatistics(MODULE, mEvent, mMeasure);
            }
        }
    }
}
