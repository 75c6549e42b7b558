/*
 * Hands conversation events to listeners the app has registered, always on the UI thread. Both
 * listener lists are static, so every caller in the process shares them. Each on* method first
 * checks its input, and posts nothing for an empty list or a null conversation. Otherwise it posts
 * one Runnable, which walks the list as it is when the Runnable runs. Added and removed events go
 * to ConversationListener, and latest-message changes go to ConversationChangeListener.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the app's conversation listeners, on the UI thread.
 */
public class ConversationEventPoster {

    /**
     * Copy-on-write lists let listeners be added from any thread while a UI-thread loop is
     * iterating; that loop keeps the snapshot it started with.
     */
    private static final List<ConversationListener> sListeners = new CopyOnWriteArrayList<ConversationListener>();
    private static final List<ConversationChangeListener> sChangeListeners = new CopyOnWriteArrayList<ConversationChangeListener>();

    public static void addListener(ConversationListener listener) {
        sListeners.add(listener);
    }

    public static void addChangeListener(ConversationChangeListener listener) {
        sChangeListeners.add(listener);
    }

    public static void onAdded(final List<Conversation> list) {
        // The list must not be null, since isEmpty is called on it; an empty list posts nothing.
        if (!list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener l : sListeners) {
                        // Each listener gets its own copy, so a listener that changes its list
                        // does not change what the next listener receives.
                        l.onAdded(new ArrayList<Conversation>(list));
                    }
                }
            });
        }
    }

    public static void onRemoved(final List<Conversation> list) {
        if (!list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener l : sListeners) {
                        l.onRemoved(new ArrayList<Conversation>(list));
                    }
                }
            });
        }
    }

    public static void onLatestMessageChanged(ConversationImpl conversation) {
        if (conversation != null) {
            // Built once and immutable, so the same one-element list goes to every change
            // listener.
            final List<Conversation> list = Collections.<Conversation>singletonList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener l : sChangeListeners) {
                        l.onLatestMessageChanged(list);
                    }
                }
            });
        }
    }
}
