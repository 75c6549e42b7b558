/*
 * Keeps a static list of follow listeners and hands each non-empty batch of changed relations to
 * all of them, on the UI thread.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the follow listeners, on the UI thread.
 */
public class FollowEventPoster {

    /**
     * Copy-on-write, so the UI-thread loop can iterate while listeners are added or removed from
     * other threads.
     */
    private static final List<FollowListener> sListeners = new CopyOnWriteArrayList<FollowListener>();

    public static void addListener(FollowListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(FollowListener listener) {
        sListeners.remove(listener);
    }

    public static void onChanged(final List<Follow> follows) {
        // A null or empty batch posts nothing.
        if (follows != null && !follows.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (FollowListener l : sListeners) {
                        // Each listener gets its own copy, so one listener changing its list does
                        // not affect the next.
                        l.onChanged(new ArrayList<Follow>(follows));
                    }
                }
            });
        }
    }
}
