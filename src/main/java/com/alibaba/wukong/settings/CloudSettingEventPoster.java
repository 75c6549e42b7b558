/*
 * Fans cloud setting changes out to registered listeners through CallbackUtils.runOnUiThread, as a
 * singleton reached through getInstance. Each dispatch holds the instance lock and sets isRunning
 * while it loops; registerListener and unregisterListener take the same lock. Because of that lock
 * they see isRunning true only when a listener calls them from inside its own onChanged, and then
 * they swap in a copy of the list so the running loop keeps iterating the old one.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudSettingEventPoster {

    /**
     * Static, though managed through the singleton; starts as a copy-on-write list and is replaced
     * by a plain copy when it is changed during a dispatch.
     */
    private static List<CloudSettingListener> mSettingListeners = new CopyOnWriteArrayList<CloudSettingListener>();

    private boolean isRunning = false;

    protected CloudSettingEventPoster() {
    }

    public static CloudSettingEventPoster getInstance() {
        return InstanceHolder.sInstance;
    }

    public void onChanged(CloudSetting message) {
        if (message != null) {
            // A single setting is sent as a one-element list, so listeners get the same shape from
            // both overloads; null is dropped.
            final ArrayList<CloudSetting> list = this.wrapToList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (CloudSettingEventPoster.this) {
                        isRunning = true;
                        // Local reference: if a listener causes the field to be replaced, this
                        // loop continues over the list it started with.
                        List<CloudSettingListener> listeners = mSettingListeners;
                        for (CloudSettingListener listener : listeners) {
                            listener.onChanged(list);
                        }
                        isRunning = false;
                    }
                }
            });
        }
    }

    public void onChanged(final ArrayList<CloudSetting> list) {
        // Null or empty lists are ignored, so listeners never get an empty change.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (CloudSettingEventPoster.this) {
                        isRunning = true;
                        List<CloudSettingListener> listeners = mSettingListeners;
                        for (CloudSettingListener listener : listeners) {
                            listener.onChanged(list);
                        }
                        isRunning = false;
                    }
                }
            });
        }
    }

    private ArrayList<CloudSetting> wrapToList(CloudSetting cloudSetting) {
        ArrayList<CloudSetting> list = new ArrayList<CloudSetting>();
        list.add(cloudSetting);
        return list;
    }

    public synchronized void registerListener(CloudSettingListener listener) {
        if (listener != null) {
            // Example: listener A, inside its onChanged, registers B; the copy gets B, the running
            // loop does not call B this time, and the next dispatch does.
            if (isRunning)
                mSettingListeners = new ArrayList<CloudSettingListener>(mSettingListeners);  // copy and modify will be effective
            mSettingListeners.add(listener);
        }
    }

    public synchronized void unregisterListener(CloudSettingListener listener) {
        if (listener != null) {
            if (isRunning)
                mSettingListeners = new ArrayList<CloudSettingListener>(mSettingListeners);  // copy and modify will be effective
            mSettingListeners.remove(listener);
        }
    }

    static class InstanceHolder {
        public static CloudSettingEventPoster sInstance = new CloudSettingEventPoster();

        private InstanceHolder() {
        }
    }
}
