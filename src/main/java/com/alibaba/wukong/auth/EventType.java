package com.alibaba.wukong.auth;

/**
 * A constant has effect only if UtDispatcher.handleItem has a matching case for it. Constants
 * without one fall into the default branch there and are ignored. ALARM, COUNTER and STAT are the
 * app monitor's types instead: each aggregates its events and uploads them under its event id.
 */
public enum EventType {
	EASYTRACE_ENTER,
	EASYTRACE_LEAVE,
    EASYTRACE_UPDATE_PAGENAME,
    UPDATE_USER_ACCOUNT,
    UPDATE_GPS_INFO,
    COMMIT_EVENT,
    COMMIT_EVENT_BEGIN,
    COMMIT_EVENT_END,
    COMMIT_EVENT_2,
    COMMIT_EVENT_3,
    COMMIT_EVENT_4,
    COMMIT_EVENT_5,
    COMMIT_EVENT_6,
    COMMIT_EVENT_D_1,
    COMMIT_EVENT_D_2,
    COMMIT_EVENT_D_3,
    COMMIT_EVENT_D_4,
    COMMIT_EVENT_D_5,
    TRADE,
    ENTER_PAGE_2,
    ENTER_PAGE_3,
	LEAVE_PAGE,
	DESTROY_PAGE,
    CREATE_PAGE,
    DOWNLOAD_5,
    DOWNLOAD_7,
    GO_BACK,
    CTRL_CLICKED_Q_4,
    CTRL_CLICKED_Q_5,
    CTRL_CLICKED_EASYTRACE_Q_1,
    CTRL_CLICKED_EASYTRACE_Q_2,
    CTRL_CLICKED_D_3,
    CTRL_CLICKED_D_4,
    CTRL_LONG_CLICKED_Q_4,
    CTRL_LONG_CLICKED_Q_5,
    CTRL_LONG_CLICKED_D_3,
    CTRL_LONG_CLICKED_D_4,
    ITEM_SELECTED_Q_5,
    ITEM_SELECTED_Q_6,
    ITEM_SELECTED_D_4,
    ITEM_SELECTED_D_5,
    PUSH_ARRIVE,
    PUSH_DISPLAY,
    PUSH_VIEW,
    SEARCH_KEYWORD,
    ON_CAUGH_EXCEPTION,
    WEIBO_SHARE,
    USER_REGISTER,
    UPDATE_SESSION_PROPERTIES,
    KEEP_KVS,
    UNKEEP_KVS,
    PUT_KVS,
    FORCE_UPLOAD,
    H5_EVENT,
    ME_H5_SET_H5_URL,
    UPDATE_NEXT_PAGE_PROPERTIES,
    ALARM(65501, "alarmData"),
    COUNTER(65502, "counterData"),
    STAT(65503, "statData");

    /** The monitor types' upload interval (seconds) and sampling rate (of 10000: all). */
    private static final int UPLOAD_INTERVAL = 60;
    private static final int DEFAULT_SAMPLING = 10000;

    private final int eventId;
    private final String aggregateKey;

    EventType() {
        this(0, null);
    }

    EventType(int eventId, String aggregateKey) {
        this.eventId = eventId;
        this.aggregateKey = aggregateKey;
    }

    public int getEventId() {
        return eventId;
    }

    /** Whether the type records and uploads: true for the monitor types. */
    public boolean isOpen() {
        return aggregateKey != null;
    }

    public int getUploadInterval() {
        return UPLOAD_INTERVAL;
    }

    public int getDefaultSampling() {
        return DEFAULT_SAMPLING;
    }

    /** The upload argument that carries the type's aggregates. */
    public String getAggregateKey() {
        return aggregateKey;
    }

    public static EventType[] getAllTypes() {
        return new EventType[] {ALARM, COUNTER, STAT};
    }

    /** The monitor type with this event id, or null. */
    public static EventType fromEventId(Integer eventId) {
        for (EventType type : getAllTypes()) {
            if (eventId != null && type.eventId == eventId) {
                return type;
            }
        }
        return null;
    }
}
