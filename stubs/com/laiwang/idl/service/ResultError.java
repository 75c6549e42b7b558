// Stand-in for the IDL library's error result (com.laiwang.idl): not the real library.
package com.laiwang.idl.service;

public class ResultError {

    public String code;
    public String reason;

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
