/*
 * Unchecked base exception for the auth package; extending RuntimeException means callers need not
 * declare or catch it.
 */
package com.alibaba.wukong.auth;

public class AuthException extends RuntimeException {

    public AuthException() {
        super();
    }

    public AuthException(String detailMessage) {
        super(detailMessage);
    }

    public AuthException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
