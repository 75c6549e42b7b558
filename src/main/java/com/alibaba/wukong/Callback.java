package com.alibaba.wukong;

/**
 * The outcome of an SDK call.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onException(String code, String reason);

    void onProgress(T data, int progress);
}
