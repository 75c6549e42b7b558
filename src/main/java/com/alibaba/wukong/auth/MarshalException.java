/*
 * Unchecked exception, so marshalling code can throw it without declaring it.
 */
package com.alibaba.wukong.auth;

public class MarshalException extends RuntimeException {

    public MarshalException() {
        super();
    }


    public MarshalException(String message) {
        super(message);
    }

    
    public MarshalException(Throwable cause) {
        super(cause);
    }
}
