package com.alibaba.wukong.im.base;

/**
 * A failure of the IM module's local store.
 */
public class WKException extends Exception {

    public WKException(String message, Throwable cause) {
        super(message, cause);
    }
}
