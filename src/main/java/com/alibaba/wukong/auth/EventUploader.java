/*
 * Turns buffered monitor events into upload messages and routes them. uploadEvents builds one
 * message per event group, wraps the SDK headers and each event's dump into a JSON payload, and
 * sends it through FlowbackPlugin. uploadEvent converts a FlowbackEvent and sends it as a
 * PageEvent to the LogSender tracker. The flag passed to upload selects between these two paths.
 */
package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventUploader {

    public static void uploadEvents(Map<EventMessage, List<MonitorEvent>> logsOfEvent) {

        for (Map.Entry<EventMessage, List<MonitorEvent>> entry : logsOfEvent
                .entrySet()) {

            EventMessage eventMessage = entry.getKey();
            List<MonitorEvent> logs = entry.getValue();

            // Groups with no events, and groups without an event id just below, are skipped, so no
            // message is built for them.
            if (logs.size() == 0) {
                // skip empty logs
                continue;
            }

            Integer eventId = eventMessage.getEventId();

            if (eventId == null) {
                continue;
            }

            // The event id selects the EventType, whose aggregate key names the argument that
            // holds the payload.
            EventType monitor = EventType.fromEventId(eventId);
            UploadMessage msg = new UploadMessage();
            msg.eventId = eventId;
            Map<String, String> arg = new HashMap<String, String>();
            if (eventMessage.getExtras() != null) {
                // Extras are copied before the payload is added, so an extra under the aggregate
                // key is overwritten.
                arg.putAll(eventMessage.getExtras());
            }

            // Payload holding the meta headers and the serialized events
            Map<String, Object> metaMap = new HashMap<String, Object>();
            metaMap.put("meta", SdkHeaders.buildSdkHeaders());
            JsonArray array = new JsonArray();
            for (MonitorEvent log : logs) {
                array.add(log.dump());
            }
            metaMap.put("data", array);

            // Example: two events become one string of the form {"meta": headers, "data": [dump1,
            // dump2]} under the aggregate key.
            arg.put(monitor.getAggregateKey(), JsonCodec.serialize(metaMap));
            msg.args = arg;

            upload(msg, false);
        }

    }

    public static void uploadEvent(FlowbackEvent laws) {
        upload(laws.toUploadMessage(), true);
    }

    public static void upload(UploadMessage msg, boolean isEnableFlowBack) {
        if (isEnableFlowBack) {
            AppMonitorLog.debug("upload with flowback. page: " + msg.page
                    + " eventId: " + msg.eventId + " arg1:" + msg.arg1 + " arg2:"
                    + msg.arg2 + " arg3:" + msg.arg3 + " args:"
                    + ((msg.args != null) ? msg.args.toString() : ""));

            PageEvent event = new PageEvent(msg.page, msg.eventId, msg.arg1,
                    msg.arg2, msg.arg3, msg.args);
            // The page event is marked as an aggregation log before it is built and sent.
            event.setProperty(LogConstants.aggregationLog, "yes");

            // If the sender or its tracker is not set up, the event is dropped after the debug
            // line.
            if (LogSender.getInstance() != null && LogSender.getInstance().getTracker() != null) {
                LogSender.getInstance().getTracker().send(event.build());
            }
        } else {
            // This path calls msg.args.toString(), so callers must set args.
            AppMonitorLog.debug("upload without flowback. args:"
                    + msg.args.toString());
            FlowbackPlugin.getInstance().sendFlowbackData(msg.args);
        }
    }
}
