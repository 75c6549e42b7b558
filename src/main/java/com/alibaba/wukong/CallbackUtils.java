/*
 * Delivers success and exception results to a Callback on the main thread. It runs them at once
 * when the caller is already on the main thread, and otherwise queues them on a Handler bound to
 * the main looper.
 */
package com.alibaba.wukong;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers callbacks on the UI thread. A null callback is skipped.
 */
public class CallbackUtils {

    /**
     * Created when the class loads and bound to the main looper, whichever thread does the
     * loading.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static <T> void onSuccess(final Callback<T> callback, final T data) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }
    }

    public static void onException(final Callback<?> callback, final String code, final String reason) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onException(code, reason);
                }
            });
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs before the caller's next line; from any other
        // thread it runs later, after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
