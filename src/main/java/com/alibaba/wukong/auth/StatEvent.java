/*
 * Records a timed statistics event for one module and monitor point, keyed by a random UUID. Both
 * begin and end proceed only when monitoring is enabled, the STAT event type is open and the event
 * is sampled; any Throwable is passed to the error reporter instead of reaching the caller.
 * Pending dimension values are handed to the repository at most once, after the begin record or
 * before the end record, whichever sampled call comes first.
 */
package com.alibaba.wukong.auth;

import java.util.UUID;

/**
 * Event for statistics
 */
public class StatEvent {
    private Integer eventId;
    private String module;
    private String monitorPoint;
    /**
     * Key that ties the begin, end and dimension calls for this event together in the repository.
     */
    private final String uuid;
    private DimensionValues dimensions;
    /**
     * Guards dimensions so that concurrent begin and end calls cannot both send them.
     */
    private Object lock;

    StatEvent(Integer eventId, String module, String monitorPoint, DimensionValues dimensionValues) {
        this.eventId = eventId;
        this.module = module;
        this.monitorPoint = monitorPoint;
        this.uuid = UUID.randomUUID().toString();
        this.dimensions = dimensionValues;
        this.lock = new Object();
    }

    /**
     * action begin
     *
     * @param measureName name of the measure
     */
    public void begin(String measureName) {
        try {
            if (MonitorSettings.enabled) {
                AppMonitorLog.debug("statEvent begin. module: " + module
                        + " monitorPoint: " + monitorPoint + " measureName: " + measureName);
                if (EventType.STAT.isOpen()) {
                    if (SamplingManager.isSampled(EventType.STAT, module, monitorPoint)) {
                        EventRepository.getInstance().beginStatEvent(uuid, eventId, module, monitorPoint, measureName);
                        // Dimensions are sent only after the begin record has been registered
                        // under uuid.
                        flush();
                    }
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * action end
     *
     * @param measureName name of the measure
     */
    public void end(String measureName) {
        try {
            if (MonitorSettings.enabled) {
                AppMonitorLog.debug("statEvent end. module: " + module
                    + " monitorPoint: " + monitorPoint + " measureName: " + measureName);
                if (EventType.STAT.isOpen()) {
                    if (SamplingManager.isSampled(EventType.STAT, module, monitorPoint)) {
                        // Flushing before endStatEvent delivers the dimensions before the event is
                        // closed, even if begin never ran or was never sampled.
                        flush();
                        EventRepository.getInstance().endStatEvent(uuid, measureName, false);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    // Hands the pending dimension values to the repository once, then drops them
    private void flush() {
        synchronized (lock) {
            if (dimensions != null) {
                EventRepository.getInstance().setStatEventDimensions(uuid, eventId, module, monitorPoint, dimensions);
                // Clearing the field turns later flush calls into no-ops.
                dimensions = null;
            }
        }
    }
}
