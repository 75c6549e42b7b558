package com.alibaba.wukong.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Where usage records go: the local store, which the uploader empties, and the tracker that sends
 * a hit at once. Both exist while a runtime runs.
 */
public class LogSender {

    private static final LogSender sInstance = new LogSender();

    private volatile String mUserNick;
    private volatile String mUserId;
    private volatile LogStore mStore;
    private final Tracker mTracker = new Tracker();

    /** Sends a hit (a field map from a HitBuilder) as one record, at once. */
    public class Tracker {
        public void send(Map<String, String> hit) {
            LogStore store = mStore;
            if (store == null) {
                return;
            }
            Map<String, String> fields = new HashMap<String, String>(hit);
            Map<String, String> record = new HashMap<String, String>();
            record.put(LogField.PAGE.toString(), fields.remove("_field_page"));
            record.put(LogField.EVENTID.toString(), fields.remove("_field_event_id"));
            record.put(LogField.ARG1.toString(), fields.remove("_field_arg1"));
            record.put(LogField.ARG2.toString(), fields.remove("_field_arg2"));
            record.put(LogField.ARG3.toString(), fields.remove("_field_arg3"));
            record.put(LogField.RECORD_TIMESTAMP.toString(), Long.toString(System.currentTimeMillis()));
            StringBuilder args = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                args.append(args.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
            }
            record.put(LogField.ARGS.toString(), args.toString());
            store.addLog(record);
            store.flushNow();
        }
    }

    public static LogSender getInstance() {
        return sInstance;
    }

    /** Starts the store of a runtime's context, emptied by its uploader. */
    void attach(Context context, LogUploader uploader) {
        mStore = new LogStore(context, uploader);
        uploader.setStore(mStore);
    }

    void detach() {
        mStore = null;
    }

    public void setUserAccount(String nick, String userId) {
        mUserNick = nick;
        mUserId = userId;
    }

    String getUserNick() {
        return mUserNick;
    }

    String getUserId() {
        return mUserId;
    }

    /** Null while no runtime runs. */
    public LogStore getLogStore() {
        return mStore;
    }

    /** Null while no runtime runs. */
    public Tracker getTracker() {
        return mStore == null ? null : mTracker;
    }
}
