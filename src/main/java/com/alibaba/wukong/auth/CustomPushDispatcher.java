/*
 * Keeps one process-wide list of listeners and posts each batch of custom data to the UI thread,
 * where every listener registered when the task runs gets the same list.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.push.CustomData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands custom notices from the server to the app's listeners, on the UI thread.
 */
public class CustomPushDispatcher {

    /** Receives the custom notices of one push. */
    public interface CustomPushListener {
        void onReceived(List<CustomData> data);
    }

    /**
     * Copy-on-write, so adding or removing a listener during a dispatch leaves the loop in
     * progress undisturbed.
     */
    private static final List<CustomPushListener> sListeners = new CopyOnWriteArrayList<CustomPushListener>();

    public static void addListener(CustomPushListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(CustomPushListener listener) {
        sListeners.remove(listener);
    }

    static void dispatch(final ArrayList<CustomData> data) {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CustomPushListener listener : sListeners) {
                    // The same list object goes to each listener, so a listener that changes it
                    // changes it for the ones after.
                    listener.onReceived(data);
                }
            }
        });
    }
}
