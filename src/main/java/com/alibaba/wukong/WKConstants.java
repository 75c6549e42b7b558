package com.alibaba.wukong;

public class WKConstants {

    /** The error a call made while no user is signed in reports. */
    public static final String ERR_NOT_LOGIN = "101003";
    public static final String ERR_NOT_LOGIN_REASON = "NOT_LOGIN";

    /** The server environment the SDK talks to. */
    public enum Environment {
        ONLINE("online");

        private final String value;

        Environment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
