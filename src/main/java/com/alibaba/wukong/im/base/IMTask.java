package com.alibaba.wukong.im.base;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.ThreadTask;

import java.util.concurrent.Executor;

/**
 * An IM operation: the SDK's task with the IM module's callers.
 */
public abstract class IMTask<P, R> extends ThreadTask<P, R> {

    public IMTask(Callback<? super R> callback, boolean uiThread, Executor executor) {
        super(callback, uiThread, executor);
    }
}
