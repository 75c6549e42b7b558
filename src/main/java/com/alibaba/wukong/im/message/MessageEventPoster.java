/*
 * Keeps the app's message listeners in one static list and relays added, changed and removed
 * messages to each listener by posting a task through CallbackUtils.runOnUiThread. Empty lists are
 * dropped before anything is posted, and each listener gets its own ArrayList copy, so a listener
 * that changes its list can't affect the next one.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the app's message listeners, on the UI thread.
 */
public class MessageEventPoster {

    /**
     * CopyOnWriteArrayList lets a listener be added while a posted task iterates; that loop sees
     * the list as it was when iteration began.
     */
    private static final List<MessageListener> sListeners = new CopyOnWriteArrayList<MessageListener>();

    public static void addListener(MessageListener listener) {
        sListeners.add(listener);
    }

    /**
     * type is passed through to every listener unchanged; the sync handler passes SYNC.
     */
    public static void onAdded(final List<Message> list, final MessageListener.DataType type) {
        // The list is read again only when the task runs on the UI thread, so a caller must not
        // change it after this call returns.
        if (!list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener l : sListeners) {
                        l.onAdded(new ArrayList<Message>(list), type);
                    }
                }
            });
        }
    }

    /**
     * Wraps the one message in a singleton list and takes the list path.
     */
    public static void onChanged(Message message) {
        onChanged(Collections.singletonList(message));
    }

    public static void onChanged(final List<Message> list) {
        if (!list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener l : sListeners) {
                        l.onChanged(new ArrayList<Message>(list));
                    }
                }
            });
        }
    }

    public static void onRemoved(final List<Message> list) {
        if (!list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener l : sListeners) {
                        l.onRemoved(new ArrayList<Message>(list));
                    }
                }
            });
        }
    }
}
