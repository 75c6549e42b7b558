package com.alibaba.doraemon.impl.statistics.aggregate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An offline duration event: its id (or type and subtype), start and end times (ms) and its
 * sub-events' durations. It is finished once ended while no sub-event is open.
 */
public class DurationEvent {

    public final String mEventType;
    public final String mEventSubType;
    public final long mStartTime;
    public long mEndTime;
    /** Each ended sub-event's duration in ms, in the order they ended. */
    public final Map<String, Long> mSubEvents = new LinkedHashMap<String, Long>();
    public boolean mIsFinished;
    public int mUnFinishedCount;

    private final Map<String, Long> mOpenSubEvents = new HashMap<String, Long>();

    public DurationEvent(String eventId) {
        this(eventId, null);
    }

    public DurationEvent(String eventType, String eventSubType) {
        mEventType = eventType;
        mEventSubType = eventSubType;
        mStartTime = System.currentTimeMillis();
    }

    public void endEvent() {
        if (!mIsFinished) {
            mIsFinished = true;
            mEndTime = System.currentTimeMillis();
        }
    }

    public void startSubEvent(String subEventId) {
        if (!mOpenSubEvents.containsKey(subEventId)) {
            mOpenSubEvents.put(subEventId, System.currentTimeMillis());
            mUnFinishedCount++;
        }
    }

    public void endSubEvent(String subEventId) {
        Long start = mOpenSubEvents.remove(subEventId);
        if (start != null) {
            mSubEvents.put(subEventId, System.currentTimeMillis() - start);
            mUnFinishedCount--;
        }
    }
}
