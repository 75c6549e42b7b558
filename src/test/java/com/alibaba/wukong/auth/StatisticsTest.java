/*
 * Drives the Doraemon statistics artifact under Robolectric and checks what reaches a local
 * AnalyticsServer, which collects uploaded log lines and the keys used to upload them. Each test
 * restarts the SDK, takes the STATISTICS artifact, and registers a listener that gathers finished
 * duration events and user changes; DoraemonUT is uninitialized afterwards. Uploaded lines are
 * parsed with AnalyticsBase.parseLog and polled until a match turns up. Aggregated monitor data is
 * read from the RESERVES field after the main looper has run through a minute. ShadowSystemClock
 * moves time forward for durations and upload windows, and a reflective write to Doraemon's mode
 * switches between debug, gray and release behavior.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.wukong.TestSdk;
import com.taobao.wswitch.business.ConfigContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utserver.AnalyticsServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final AnalyticsServer server = AnalyticsServer.start();
    private Statistics statistics;
    private final List<DurationEvent> finished = new ArrayList<DurationEvent>();
    private final List<String> users = new ArrayList<String>();

    @Before
    public void start() {
        // Both collections are cleared before the restart so that only this test's uploads can
        // match.
        server.records.clear();
        server.uploadKeys.clear();
        TestSdk.restart();
        statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        statistics.registerStatisticsListener(new StatisticsListener() {
            @Override
            public void onDurationEvent(DurationEvent event) {
                finished.add(event);
            }

            @Override
            public void onUserChanged(String account) {
                users.add(account);
            }
        });
    }

    @After
    public void stop() {
        DoraemonUT.uninit();
    }

    /**
     * sMode is a private static field, so it is set through reflection with a null target. The
     * tests below show offline durations reported in gray and debug mode but not in release mode.
     */
    private static void setMode(int mode) throws ReflectiveOperationException {
        Field f = Doraemon.class.getDeclaredField("sMode");
        f.setAccessible(true);
        f.set(null, mode);
    }

    /** The uploaded records that match, waiting for at least one. */
    private List<Map<String, String>> records(String field, String value) {
        // The "EVENTID" filter with "" matches every record, because contains("") is always true
        // and a missing field becomes "null" through String.valueOf.
        return records(field, value, "EVENTID", "");
    }

    private List<Map<String, String>> records(String field, String value, String field2, String value2) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // TestSdk.await repeats this lambda until it returns true. found is cleared on each pass
        // so records are not added twice, and a copy of server.records is scanned so that lines
        // arriving meanwhile do not disturb the loop.
        TestSdk.await(() -> {
            found.clear();
            for (String line : new ArrayList<String>(server.records)) {
                Map<String, String> record = AnalyticsBase.parseLog(line);
                if (record != null && String.valueOf(record.get(field)).contains(value)
                        && String.valueOf(record.get(field2)).contains(value2)) {
                    found.add(record);
                }
            }
            return !found.isEmpty();
        });
        return found;
    }

    /** After the monitor's upload interval: the uploaded aggregates of type under aggregateKey, for module. */
    private List<JSONObject> aggregates(String aggregateKey, String module) throws JSONException {
        // This runs the main looper tasks due within the next 60 s, which covers the monitor's
        // upload interval before the records are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Map<String, String> record : records("RESERVES", aggregateKey + "=")) {
            // A RESERVES value reads aggregateKey=json, so skipping the key and the "=" leaves the
            // JSON. Each entry of its "data" array names its module in "page".
            String json = record.get("RESERVES").substring(aggregateKey.length() + 1);
            JSONArray data = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (module.equals(data.getJSONObject(i).getString("page"))) {
                    found.add(data.getJSONObject(i));
                }
            }
        }
        return found;
    }

    @Test
    public void doraemonStartsStatisticsWithTheAppsKeyAndTracksUsage() {
        // The same key must later appear among the server's upload keys.
        assertEquals("renrenstep", kb.sRuntime.getSoftConfig().getAppKey());
        statistics.setUid("u1");
        // Page "home" with 2 shows up as Page_home, event 2001, carrying userId=u1. The call with
        // 769 and "acc9" shows up as event 1007 with ARG1 acc9, and it also reports acc9 to
        // onUserChanged as the only user change.
        statistics.recordStatistics(2, "home");
        statistics.recordStatistics(3, "home");
        statistics.recordStatistics(769, "acc9");
        // Asked in the start's first 2 s, the upload goes out when they end, with no further call.
        statistics.uploadStatistics();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(records("PAGE", "Page_home", "EVENTID", "2001").get(0).get("ARGS").contains("userId=u1"));
        assertTrue(server.uploadKeys.toString(), server.uploadKeys.contains("renrenstep"));
        assertEquals("acc9", records("EVENTID", "1007").get(0).get("ARG1"));
        assertEquals("[acc9]", users.toString());
    }

    @Test
    public void durationsAreAggregatedPerMetricAndUploadedOnTheInterval() throws JSONException {
        // A span of 100 ms through statistics and a span of 50 ms through AtomStatistics merge
        // into one value with count 2 and totalTime 150. The "unregistered" point adds no second
        // entry for m2.
        statistics.registerMeasure("m2", "load", "totalTime");
        statistics.startDurationStatistics("m2", "load", "totalTime");
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        statistics.endDurationStatistics("m2", "load", "totalTime");
        Statistics.AtomStatistics atom = statistics.getAtomStatistics();
        atom.startDurationStatistics("m2", "load", "totalTime");
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        atom.endDurationStatistics("m2", "load", "totalTime");
        statistics.startDurationStatistics("m2", "unregistered", "totalTime");
        statistics.endDurationStatistics("m2", "unregistered", "totalTime");

        List<JSONObject> stats = aggregates("statData", "m2");
        assertEquals(1, stats.size());
        JSONObject value = stats.get(0).getJSONArray("values").getJSONObject(0);
        assertEquals(2, value.getInt("count"));
        assertEquals(150, value.getJSONObject("measures").getInt("totalTime"));
    }

    @Test
    public void countersAndRatesAreAggregated() throws JSONException {
        // The plain "hits" commits of 2 and 3 merge into count 2 and value 5. The commit with arg
        // "x" forms a separate entry, which makes two counters.
        statistics.commitCountEvent("m3", "hits", 2);
        statistics.commitCountEvent("m3", "hits", 3);
        statistics.commitCountEvent("m3", "hits", "x", 1);
        statistics.commitRateSuccess("m3", "rpc");
        statistics.commitRateFail("m3", "rpc", "E1", "first");
        statistics.commitRateFail("m3", "rpc", "E1", "second");
        statistics.commitRateSuccess("m3", "rpc", "x");
        statistics.commitRateFail("m3", "rpc", "x", "E2", "other");

        List<JSONObject> counters = aggregates("counterData", "m3");
        assertEquals(2, counters.size());
        // The two entries are told apart by whether they have "arg", not by their position.
        JSONObject plain = counters.get(0).has("arg") ? counters.get(1) : counters.get(0);
        assertEquals(2, plain.getInt("count"));
        assertEquals(5, plain.getInt("value"));

        // Without an arg there is one success and two failures. Both E1 failures fold into a
        // single error with count 2 and the later message "second". With arg x there is one
        // failure.
        List<JSONObject> rates = aggregates("alarmData", "m3");
        JSONObject rate = rates.get(0).has("arg") ? rates.get(1) : rates.get(0);
        JSONObject withArg = rates.get(0).has("arg") ? rates.get(0) : rates.get(1);
        assertEquals(1, rate.getInt("successCount"));
        assertEquals(2, rate.getInt("failCount"));
        JSONObject error = rate.getJSONArray("errors").getJSONObject(0);
        assertEquals("E1", error.getString("errorCode"));
        assertEquals("second", error.getString("errorMsg"));
        assertEquals(2, error.getInt("count"));
        assertEquals("x", withArg.getString("arg"));
        assertEquals(1, withArg.getInt("failCount"));
    }

    @Test
    public void metricValuesAreCheckedAgainstMeasuresAndDimensions() throws JSONException {
        // cost is declared with 0 and 100, items with 1, and dimension os with android. Only the
        // first two commits are counted: the bare 30 goes to cost, so cost sums to 10 + 30 = 40,
        // and items takes 1 in each, summing to 2. The cost of 500, the undeclared dimension
        // "other", the commit without dimension values and the unregistered point all leave no
        // trace, so there is one entry with one value.
        statistics.register("m4", "pay",
                MeasureSet.create().addMeasure(new Measure("cost", null, 0d, 100d)).addMeasure(new Measure("items", 1d)),
                DimensionRules.create().addDimension(new Dimension("channel")).addDimension(new Dimension("os", "android")));
        statistics.commit("m4", "pay", DimensionValues.create(2).put("channel", "a"), MeasureValues.create().put("cost", 10));
        statistics.commit("m4", "pay", DimensionValues.create(2).put("channel", "a"), 30);
        statistics.commit("m4", "pay", DimensionValues.create(2).put("channel", "a"), MeasureValues.create().put("cost", 500));
        statistics.commit("m4", "pay", DimensionValues.create(2).put("other", "a"), MeasureValues.create().put("cost", 1));
        statistics.commit("m4", "pay", 5);
        statistics.commit("m4", "unregistered", 5);

        List<JSONObject> stats = aggregates("statData", "m4");
        assertEquals(1, stats.size());
        JSONArray values = stats.get(0).getJSONArray("values");
        assertEquals(1, values.length());
        JSONObject value = values.getJSONObject(0);
        assertEquals(2, value.getInt("count"));
        assertEquals("android", value.getJSONObject("dimensions").getString("os"));
        assertEquals(40, value.getJSONObject("measures").getInt("cost"));
        assertEquals(2, value.getJSONObject("measures").getInt("items"));
    }

    @Test
    public void samplingConfigurationSetsRatesPerPointAndIsCached() throws JSONException {
        // The property is set for this test only and is cleared in finally, so later tests never
        // see it.
        System.setProperty("mtop.appKey", "renrenstep");
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            String config = "{\"COUNTER\":{\"samplings\":[[\"m5\",\"APP_MONITOR_DEFAULT\",10000],[\"m5\",\"off\",0],[\"m5\"]]}}";
            // The published text is cached verbatim in the default SharedPreferences under
            // MOTU_APPMONITOR_CONFIG.
            ConfigContainer.getInstance().publish("motu_appmonitor", "motu_appmonitor_config", config);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(config, PreferenceManager.getDefaultSharedPreferences(TestSdk.app())
                    .getString("MOTU_APPMONITOR_CONFIG", null));
            // With "off" set to 0 and the module's default set to 10000, only the "on" point is
            // uploaded for m5.
            statistics.commitCountEvent("m5", "off", 1);
            statistics.commitCountEvent("m5", "on", 1);
            List<JSONObject> counters = aggregates("counterData", "m5");
            assertEquals(1, counters.size());
            assertEquals("on", counters.get(0).getString("monitorPoint"));
        } finally {
            System.clearProperty("mtop.appKey");
        }
    }

    @Test
    public void offlineDurationsReachListenersOnceEndedWithNoOpenStep() throws Exception {
        // In gray mode, ending "open" while its step is still open reports nothing. Ending the
        // step then reports "open" with "step" among its sub-events. The "login" event with
        // subtype sms is reported as soon as it ends.
        setMode(Doraemon.MODE_GRAY);
        statistics.startOffLineDurationStatistics("open");
        statistics.startOffLineSubDurationStatistics("open", "step");
        statistics.endOffLineDurationStatistics("open");
        assertTrue(finished.isEmpty());
        statistics.endOffLineSubDurationStatistics("open", "step");
        statistics.startOffLineDurationStatistics("login", "sms");
        statistics.endOffLineDurationStatistics("login", "sms");
        assertEquals(2, finished.size());
        assertTrue(finished.get(0).mSubEvents.containsKey("step"));
        assertEquals("sms", finished.get(1).mEventSubType);

        // In release mode, offline events never reach the listeners, so the count stays at 2.
        setMode(Doraemon.MODE_RELEASE);
        statistics.startOffLineDurationStatistics("released");
        statistics.endOffLineDurationStatistics("released");
        assertEquals(2, finished.size());
    }

    @Test
    public void atMostTwentyEventsArePendingAndRemovedOrRestartedIdsTakeNoExtraPlace() throws Exception {
        // At most 20 events are pending. Removing b frees its place, so a plus e1..e19 make 20,
        // and ending a reports it. Restarting e1 adds nothing, and e20 brings the count back to
        // 20. After e1 ends, e2..e20 make 19, e21 makes 20, and e22 pushes out the earliest, e2.
        // Ending e2 then reports nothing, and e22 becomes the third event reported.
        setMode(Doraemon.MODE_DEBUG);
        statistics.startOffLineDurationStatistics("a");
        statistics.startOffLineDurationStatistics("b");
        statistics.removeOffLineDurationStatistics("b");
        for (int i = 1; i <= 19; i++) {
            statistics.startOffLineDurationStatistics("e" + i);
        }
        statistics.endOffLineDurationStatistics("a");
        assertEquals(1, finished.size());

        statistics.startOffLineDurationStatistics("e1");
        statistics.startOffLineDurationStatistics("e20");
        statistics.endOffLineDurationStatistics("e1");
        assertEquals(2, finished.size());

        statistics.startOffLineDurationStatistics("e21");
        statistics.startOffLineDurationStatistics("e22");
        statistics.endOffLineDurationStatistics("e2");
        statistics.endOffLineDurationStatistics("e22");
        assertEquals(3, finished.size());
        assertEquals("e22", finished.get(2).mEventType);
    }

    @Test
    public void warnEventsAreTrackedAndFaultCodesLogged() {
        statistics.commitWarnEvent("net", "timeout", "E9", 2);
        statistics.commitFaultEvent(24101);
        // The fault code is logged as "err code" followed by the number, under the tag BizLogger.
        assertTrue(ShadowLog.getLogsForTag("BizLogger").stream().anyMatch(log -> log.msg.equals("err code 24101")));
        // The clock moves past the first 2 s after start before the upload is requested.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        statistics.uploadStatistics();
        Map<String, String> warn = records("PAGE", "Page_net").get(0);
        // The warn event shows up on Page_net as event 66306 with ARG1 set to timeout.
        assertEquals("66306", warn.get("EVENTID"));
        assertEquals("timeout", warn.get("ARG1"));
    }

    @Test
    public void aRecordHandedBackIsUploadedWithTheAggregationMark() {
        Map<String, String> record = new HashMap<String, String>();
        record.put(LogField.PAGE.toString(), "Page_back");
        record.put(LogField.EVENTID.toString(), "19999");
        // A record handed to PluginMessageBus under message 5 is uploaded with AGGREGATION_LOG=yes
        // added to its ARGS.
        PluginMessageBus.getInstance().dispatchMessage(5, record);
        assertTrue(records("PAGE", "Page_back").get(0).get("ARGS").contains("AGGREGATION_LOG=yes"));
    }
}
