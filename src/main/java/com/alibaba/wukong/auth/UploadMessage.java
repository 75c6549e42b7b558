package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * One record the app monitor uploads.
 */
public class UploadMessage {

    public int eventId;
    public String page;
    public String arg1;
    public String arg2;
    public String arg3;
    public Map<String, String> args;
}
