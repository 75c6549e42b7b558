/*
 * Registers one Android ActivityLifecycleCallbacks with the application at construction. It relays
 * each of that callback's seven events, unchanged, to every ActivityLifecycleCallbacksCompat added
 * afterwards, in the order they were added. Doraemon.init creates one instance as the LIFECYCLE
 * artifact.
 */
package com.alibaba.doraemon.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LIFECYCLE artifact: hands the application's activity callbacks on to those registered.
 */
public class LifecycleMonitor {

    /**
     * A copy-on-write list, so a callback can register while an event is being relayed without a
     * ConcurrentModificationException; each loop sees the list as it was when its iteration began.
     * Duplicates are kept, so a callback added twice hears each event twice.
     */
    private final List<ActivityLifecycleCallbacksCompat> mCallbacks = new CopyOnWriteArrayList<ActivityLifecycleCallbacksCompat>();

    public LifecycleMonitor(Application application) {
        // No code here removes either this app-level callback or any registered callback.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs on whatever thread the framework calls back on; an exception thrown by one
                // callback stops the remaining callbacks for this event.
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivitySaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (ActivityLifecycleCallbacksCompat c : mCallbacks) {
                    c.onActivityDestroyed(activity);
                }
            }
        });
    }

    /**
     * A callback added after an event has fired never hears of that event.
     */
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mCallbacks.add(callbacks);
    }
}
