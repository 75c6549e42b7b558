/*
 * Unchecked auth failure exception that carries only a message.
 */
package com.alibaba.wukong.auth;

public class AuthErrorException extends AuthException {

    public AuthErrorException(String detailMessage) {
        super(detailMessage);
    }
}
