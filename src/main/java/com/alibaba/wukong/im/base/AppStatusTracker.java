/*
 * Tracks whether the IM connection is up and tells the server whether the app is in the foreground
 * or has gone quiet. init registers an activity lifecycle listener and a connection listener, once
 * only. The connection listener keeps the shared isConnected flag, which the lifecycle listener
 * reads before any server call. Resuming an activity cancels any pending silent switch and, if the
 * server is believed silent, asks for an active switch after 200 ms. Stopping the last resumed
 * activity schedules a silent switch after DELAY_TIME; both switches are posted on the main
 * thread, run on the IM executor, and record their result in mIsRemoteSilent.
 */
package com.alibaba.wukong.im.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.alibaba.wukong.im.ImLogger;
import com.alibaba.wukong.im.context.IMContext;
import com.laiwang.idl.client.ServiceFactory;

/**
 * it is to manager application status
 * 
 */

public class AppStatusTracker {
    private static final String TAG = "AppStatusTracker";

    /**
     * Written from connection callbacks and read from the executor threads that run the switches,
     * so it is volatile.
     */
    private static volatile boolean isConnected = false;

    /**
     * Guarded by the lock of the synchronized init, so repeated calls register the listeners only
     * once.
     */
    private static boolean isInited = false;

    /**
     * Quiet period before the silent switch: 3 * 60 * 1000 = 180000 ms, three minutes.
     */
    private static final int DELAY_TIME = 3 * 60 * 1000;

    /**
     * Status codes that switchTo sends to the server; SILENT below is the other one.
     */
    private static final int ACTIVE = 0;

    private static final int SILENT = 1;

    private AppStatusTracker() {
    }

    static {
        // Registers the first-message timing measure when the class loads, before init can start
        // its duration; a failure is only logged and does not stop class loading.
        try {
            StatisticsTools.register(StatisticsTools.EVENT_RECEIVE_FIRST_MESSAGE,
                    StatisticsTools.MEASURE_TOTAL_TIME);
        } catch (Exception e) {
            Log.e("Message", "[IM] Stats reg error", e);
        }
    }

    public static synchronized void init() {
        if (!isInited) {
            LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
                    .getArtifact("LIFECYCLE");
            lifecycleMonitor.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

            WKManager.registerConnectionListener(new ConnectionListener() {
                @Override
                public void onDisconnected(String error) {
                    isConnected = false;
                    ImLogger.log("[TAG] Connect change", "[BASE] disconnected");
                }

                @Override
                public void onConnected() {
                    isConnected = true;
                    ImLogger.log("[TAG] Connect change", "[BASE] connected");

                    // tracking statistics
                    StatisticsTools.startDuration(StatisticsTools.EVENT_RECEIVE_FIRST_MESSAGE,
                            StatisticsTools.MEASURE_TOTAL_TIME);
                }
            });

            isInited = true;
        }
    }

    public static boolean isConnected() {
        return isConnected;
    }

    static class ActivityLifecycleListener extends ActivityLifecycleCallbacksCompat {
        /**
         * Set by the silent switch and cleared on resume; while it is true, a stop schedules no
         * further silent switch.
         */
        private volatile boolean mIsSilent = true;
        /**
         * Hash of the most recently resumed activity, so only stopping that one starts the silent
         * timer; stops of activities left behind are ignored.
         */
        private volatile int mActivityHash;

        /**
         * What the server is believed to hold: true means the next resume must send ACTIVE. It
         * starts true, so the first resume sends ACTIVE.
         */
        private volatile boolean mIsRemoteSilent = true;

        private Handler mHandler = new Handler(Looper.getMainLooper());

        private Runnable mSilentRunnable = new Runnable() {
            @Override
            public void run() {
                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        mIsSilent = true;
                        // With no connection nothing is sent, and the flag is set false because
                        // the server was never told of silence, so the next resume skips the
                        // active switch.
                        if (!isConnected) {
                            mIsRemoteSilent = false;
                        } else {
                            switchTo(SILENT, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    mIsRemoteSilent = true;
                                }

                                @Override
                                public void onProgress(Void data, int progress) {
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v(TAG, "switch to silent fail");
                                    mIsRemoteSilent = false;
                                }
                            });
                        }
                    }
                });
            }
        };

        private Runnable mActiveRunnable = new Runnable() {
            @Override
            public void run() {
                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // With no connection ACTIVE is not sent and the flag stays true, so the
                        // next resume tries again.
                        if (!isConnected) {
                            mIsRemoteSilent = true;
                        } else {
                            switchTo(ACTIVE, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    mIsRemoteSilent = false;
                                }

                                @Override
                                public void onProgress(Void data, int progress) {
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v(TAG, "switch to active fail");
                                    mIsRemoteSilent = true;
                                }
                            });
                        }

                    }
                });
            }
        };

        private ActivityLifecycleListener() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mIsSilent = false;
            mActivityHash = activity.hashCode();
            // The 200 ms delay runs on the main looper; the active runnable then hands the RPC to
            // the IM executor.
            if (mIsRemoteSilent) {
                mHandler.postDelayed(mActiveRunnable, 200);
            }
            // Cancels a silent switch still waiting out its three minutes, so coming back within
            // that window sends nothing to the server when it was never told of silence.
            mHandler.removeCallbacks(mSilentRunnable);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!mIsSilent && mActivityHash == activity.hashCode()) {
                mHandler.postDelayed(mSilentRunnable, DELAY_TIME);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Builds a handler whose result converts to null, logs the request under its message id
         * (getMid creates it), and sends the status through the AppStatusService proxy; the
         * callback hears success or failure from the handler.
         */
        private void switchTo(int appState, Callback<Void> callback) {
            RPCRequestHandler<Void, Void> requestHandler = new RPCRequestHandler<Void, Void>(
                    callback) {
                @Override
                public Void convertDo(Void dataObject) {
                    return null;
                }
            };
            ImLogger.logWithMid(requestHandler.getMid(), "[TAG] AppStsRpc", "[RPC] AppStatus switch"
                    + appState);

            AppStatusService appStatusService = ServiceFactory.get(AppStatusService.class);
            appStatusService.switchTo(appState, requestHandler);
        }
    }
}
