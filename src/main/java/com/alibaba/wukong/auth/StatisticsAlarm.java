/*
 * Periodic upload timers, one per event id, all posted on a shared Handler. start creates a timer
 * for each open EventType from its upload interval in seconds. Each run asks EventRepository to
 * upload that id and reposts itself while it is still registered in alarms. updateAlarm adds,
 * reschedules or drops a timer at runtime, and destroy cancels every pending callback. uploadAll
 * flushes every type at once without touching the timers.
 */
package com.alibaba.wukong.auth;

import android.os.Handler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StatisticsAlarm implements Runnable {
    private static Handler handler;
    private static Map<Integer, StatisticsAlarm> alarms;
    private static boolean initialized = false;
    private int eventId;
    private int intervalMs = 5 * 60 * 1000;
    /**
     * When the current period began; updateAlarm uses it to keep the time already elapsed when the
     * interval changes.
     */
    private long startTime;

    private StatisticsAlarm(int eventId, int interval) {
        this.eventId = eventId;
        this.intervalMs = interval;
        startTime = System.currentTimeMillis();
    }

    static void start(Handler handler) {
        if (!initialized) {
            AppMonitorLog.debug("init StatisticsAlarmEvent");
            StatisticsAlarm.handler = handler;
            alarms = new ConcurrentHashMap<Integer, StatisticsAlarm>();
            for (EventType monitor : EventType.getAllTypes()) {
                if (monitor.isOpen()) {
                    int id = monitor.getEventId();
                    int laps = monitor.getUploadInterval();
                    // Intervals arrive in seconds and are stored in milliseconds; 300 becomes
                    // 300000.
                    StatisticsAlarm alarm = new StatisticsAlarm(id, laps * 1000);
                    alarms.put(id, alarm);
                    StatisticsAlarm.handler.postDelayed(alarm, alarm.intervalMs);
                }
            }
            initialized = true;
        }
    }

    /**
     * Requires an earlier start, since it reads alarms and handler directly. Afterwards start can
     * run again and builds a fresh set.
     */
    static void destroy() {
        Iterator<StatisticsAlarm> it = alarms.values().iterator();
        while (it.hasNext()) {
            StatisticsAlarm alarm = it.next();
            handler.removeCallbacks(alarm);
        }

        initialized = false;
        handler = null;
        alarms = null;
    }

    static void updateAlarm(int id, int interval) {
        // The lock keeps concurrent updates to one alarm per id. interval is in seconds, and zero
        // or less means stop.
        synchronized (alarms) {
            StatisticsAlarm alarm = alarms.get(id);
            if (alarm == null) {
                // A new id with interval zero or less is ignored.
                if (interval > 0) {
                    alarm = new StatisticsAlarm(id, interval * 1000);
                    alarms.put(id, alarm);
                    handler.postDelayed(alarm, alarm.intervalMs);
                }
            } else {
                if (interval > 0) {
                    if (alarm.intervalMs == interval * 1000) {
                        // do nothing
                    } else {
                        handler.removeCallbacks(alarm);
                        alarm.intervalMs = interval * 1000;
                        long now = System.currentTimeMillis();
                        // Rescheduling keeps the time already spent: with 60 s elapsed and a new
                        // interval of 300 s, the next run is posted 240 s out. If more than the
                        // new interval has passed, the delay is negative and the Handler runs it
                        // as soon as it can.
                        handler
                                .postDelayed(alarm, alarm.intervalMs - (now - alarm.startTime));
                        alarm.startTime = now;
                    }
                } else {
                    // Any callback already posted stays queued. When it fires, run uploads once
                    // more and then stops, because the alarm is no longer in the map.
                    alarms.remove(id);
                }
            }
        }
    }

    @Override
    public void run() {
        AppMonitorLog.debug("upload event:" + eventId);
        EventRepository.getInstance().uploadEvent(eventId);
        // Only alarms still in the map repost themselves; this check is how removal ends the
        // cycle.
        if (alarms.containsValue(this)) {
            startTime = System.currentTimeMillis();
            handler.postDelayed(this, intervalMs);
        }
    }

    /**
     * Uploads all types immediately and leaves the scheduled timers as they are.
     */
    static void uploadAll() {
        for (EventType monitor : EventType.getAllTypes()) {
            EventRepository.getInstance().uploadEvent(monitor.getEventId());
        }
    }

}
