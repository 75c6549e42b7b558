package com.alibaba.wukong.auth;

/**
 * onError carries an integer code and a message; onSuccess carries nothing.
 */
public interface PatchCallback {
    /**
     * notify success.
     */
    void onSuccess();

    /**
     * notify error.
     */
    void onError(int errorCode, String message);

}
