package com.alibaba.wukong.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The real-time copy of page and control events, for listeners in the app.
 */
public class EventSender {

    /** Hears each event as it is tracked. */
    public interface EventListener {
        void onEvent(String page, int eventId, String arg1, String arg2, String arg3, String... kvs);
    }

    private static final EventSender sInstance = new EventSender();

    private final List<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();

    public static EventSender getInstance() {
        return sInstance;
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    public void sendEvent(String page, int eventId, String arg1, String arg2, String arg3, String... kvs) {
        for (EventListener listener : mListeners) {
            listener.onEvent(page, eventId, arg1, arg2, arg3, kvs);
        }
    }
}
