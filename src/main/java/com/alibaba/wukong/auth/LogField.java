package com.alibaba.wukong.auth;

/**
 * The fields of a usage record, in the order a record's text lists them; each name is the key the
 * field is stored under.
 */
public enum LogField {
    IMEI, IMSI, ACCESS, ACCESS_SUBTYPE, USERID, USERNICK, SDKVERSION, START_SESSION_TIMESTAMP,
    RECORD_TIMESTAMP, PAGE, EVENTID, ARG1, ARG2, ARG3, ARGS, RESERVES
}
