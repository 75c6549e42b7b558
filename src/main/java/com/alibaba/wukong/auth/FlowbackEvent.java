package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * A record handed back to the app monitor, keyed by LogField names, to be uploaded as it is.
 */
public class FlowbackEvent {

    private final Map<String, String> record;

    public FlowbackEvent(Map<String, String> record) {
        this.record = record;
    }

    /** Page, event id and args 1-3 from their fields; every other entry goes in args. */
    public UploadMessage toUploadMessage() {
        Map<String, String> args = new HashMap<String, String>(record);
        UploadMessage msg = new UploadMessage();
        msg.page = args.remove(LogField.PAGE.toString());
        Integer eventId = NumberParser.parseInteger(args.remove(LogField.EVENTID.toString()));
        msg.eventId = eventId == null ? 0 : eventId;
        msg.arg1 = args.remove(LogField.ARG1.toString());
        msg.arg2 = args.remove(LogField.ARG2.toString());
        msg.arg3 = args.remove(LogField.ARG3.toString());
        msg.args = args;
        return msg;
    }
}
