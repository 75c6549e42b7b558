package com.alibaba.wukong.auth;

import java.util.concurrent.Future;

/**
 * A scheduled task that can be cancelled.
 */
public class TaskHandle {

    private final Future<?> mFuture;

    public TaskHandle(Future<?> future) {
        mFuture = future;
    }

    public void cancel() {
        mFuture.cancel(false);
    }
}
