/*
 * Runs the usage-tracking SDK end to end under Robolectric and checks what reaches an in-process
 * AnalyticsServer. Each test drives DoraemonUT or the runtime's own trackers, pushes the queued
 * records with release() or forceUpload(), and reads them back through records(). records() parses
 * the raw uploaded lines and filters them by event id and page. start() clears the server and
 * rebuilds the tracker with key1/secret1 and channel string "shop@v2", so each test begins with
 * one fresh runtime. Tests that restart the runtime or wait on configuration threads rely on that
 * shared static state.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.wukong.TestSdk;

import utserver.AnalyticsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {

    /**
     * Its records list is cleared in start(), so matches found later come only from the running
     * test.
     */
    private final AnalyticsServer server = AnalyticsServer.start();

    private static Application app() {
        return (Application) TestSdk.app();
    }

    @Before
    public void start() {
        server.records.clear();
        DoraemonUT.setContext(app());
        // Clears any user id a previous test set, such as "u7" below, so it does not appear in
        // this test's records.
        DoraemonUT.setCurrentUserId(null);
        // uninit() runs first because init() on a running tracker keeps the existing runtime and
        // its settings, as the first test shows.
        DoraemonUT.uninit();
        DoraemonUT.init(app(), "shop@v2", Doraemon.MODE_RELEASE, "key1", "secret1");
    }

    @After
    public void stop() {
        DoraemonUT.uninit();
    }

    /** Ends the start delay of the call queue and uploads what is stored. */
    private static void release() {
        // Moves the Robolectric clock rather than sleeping, so the delay passes at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        DoraemonUT.forceUpload();
    }

    /** The uploaded records that match, waiting for at least one. */
    private List<Map<String, String>> records(Predicate<Map<String, String>> match) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // await reruns the lambda until it returns true, and found is cleared on each pass so
        // records from an earlier pass are not counted twice.
        TestSdk.await(() -> {
            found.clear();
            // Iterates over a snapshot copy, so uploads that append to the live list during the
            // loop cannot disturb the iteration.
            for (String line : new ArrayList<String>(server.records)) {
                Map<String, String> record = AnalyticsBase.parseLog(line);
                // Lines that parseLog cannot read come back as null and are skipped.
                if (record != null && match.test(record)) {
                    found.add(record);
                }
            }
            return !found.isEmpty();
        });
        return found;
    }

    private static Predicate<Map<String, String>> event(String page, int id) {
        // The id is compared as text, so id 2001 matches EVENTID "2001"; a null page matches a
        // record on any page.
        return r -> String.valueOf(id).equals(r.get("EVENTID")) && (page == null || page.equals(r.get("PAGE")));
    }

    @Test
    public void initStartsOneRuntimeWithTheCallersSettings() {
        // start() has already called init, so the runtime exists before the test does anything.
        SdkRuntime runtime = kb.sRuntime;
        assertNotNull(runtime);
        // A second init with other arguments while running is ignored: the same runtime stays,
        // with key1 and secret1.
        DoraemonUT.init(app(), "other", Doraemon.MODE_RELEASE, "key2", "secret2");
        assertSame(runtime, kb.sRuntime);
        assertEquals("key1", runtime.getSoftConfig().getAppKey());
        assertEquals("secret1", runtime.getSoftConfig().getAppSecret());
        // start() passed "shop@v2" and the channel kept is "shop".
        assertEquals("shop", UploadManager.getInstance().getChannel());
        release();
        records(event("Page_UsertrackInit", 1002));
        // After uninit the runtime reference is cleared, so the next init builds a new one; that
        // init is expected to record event 1003 rather than 1002.
        DoraemonUT.uninit();
        assertNull(kb.sRuntime);

        DoraemonUT.init(app(), "shop", Doraemon.MODE_RELEASE, "key1", "secret1");
        release();
        records(event("Page_UsertrackInit", 1003));
    }

    @Test
    public void pagesRecordTheirVisitAndTheStartAndBackground() {
        // The user id set here is expected inside the visit's ARGS as "userId=u7", next to the
        // page's own "a=1".
        DoraemonUT.setCurrentUserId("u7");
        DoraemonUT.enterPage("home", "a=1");
        DoraemonUT.leavePage("home");
        release();
        Map<String, String> visit = records(event("Page_home", 2001)).get(0);
        // ARG1 is null for home because no page was visited before it; the cart visit below gets
        // "Page_home" there.
        assertEquals(null, visit.get("ARG1"));
        assertTrue(Long.parseLong(visit.get("ARG3")) >= 0);
        assertTrue(visit.get("ARGS"), visit.get("ARGS").contains("userId=u7") && visit.get("ARGS").contains("a=1"));
        Map<String, String> first = records(event("Page_home", 1009)).get(0);
        // The 1009 record on home must not carry the text "_ak=null".
        assertFalse(String.valueOf(first.get("ARGS")).contains("_ak=null"));

        // Makes the shadow ActivityManager report this process with cached importance, so the cart
        // visit happens while the app counts as in the background, after which a 1010 record on
        // Page_Usertrack is expected.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        DoraemonUT.enterPage("cart");
        DoraemonUT.leavePage("cart");
        // No clock advance is needed here, since release() above already moved past the start
        // delay.
        DoraemonUT.forceUpload();
        assertEquals("Page_home", records(event("Page_cart", 2001)).get(0).get("ARG1"));
        records(event("Page_Usertrack", 1010));
    }

    @Test
    public void sessionRenewsAfterItsTimeout() throws Exception {
        // Timeout of 1 on the config; the real 1.5 s sleep below is expected to outlast it.
        kb.sRuntime.getConfig().setSessionTimeout(1);
        DoraemonUT.enterPage("a");
        DoraemonUT.leavePage("a");
        release();
        String session = records(event("Page_a", 2001)).get(0).get("START_SESSION_TIMESTAMP");
        // A real sleep rather than a shadow-clock advance.
        Thread.sleep(1500);
        DoraemonUT.enterPage("b");
        DoraemonUT.leavePage("b");
        DoraemonUT.forceUpload();
        // Page b must carry a different session start timestamp than page a did.
        assertFalse(session.equals(records(event("Page_b", 2001)).get(0).get("START_SESSION_TIMESTAMP")));
    }

    @Test
    public void controlsAndItemsAreRecordedOnTheirPage() {
        DoraemonUT.enterPage("home");
        DoraemonUT.ctrlClicked("ok", "k=v");
        // Advanced between the two clicks, so the item click happens after the start delay has
        // passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        DoraemonUT.itemClicked("list", 3);
        DoraemonUT.forceUpload();
        Map<String, String> click = records(event("Page_home", 2101)).get(0);
        assertEquals("Page_home_Button-ok", click.get("ARG1"));
        assertTrue(click.get("ARGS").contains("k=v"));
        List<Map<String, String>> selects = records(event("Page_home", 2102));
        assertEquals("3", selects.get(0).get("ARG3"));
        // Exactly one 2102 record: the single itemClicked call is not duplicated.
        assertEquals(1, selects.size());
    }

    @Test
    public void customAndNumberedEvents() {
        Properties props = new Properties();
        props.setProperty("k", "v w");
        // Ending "late" before it begins still yields a 19999 record with ARG1 "late", checked
        // below.
        DoraemonUT.customEventEnd("late", props);
        DoraemonUT.customEventBegin("late", null);
        DoraemonUT.customEventBegin("pay", null);
        DoraemonUT.customEventEnd("pay", props);
        // The first argument becomes the page, so "net" is recorded on Page_net with "e1" as ARG1.
        DoraemonUT.commitPerfEvent("net", 66306, "e1", "2.0", null);
        DoraemonUT.enterPage("login");
        DoraemonUT.commitEvent(66301, "user", "bad password");
        release();
        Map<String, String> pay = records(event("Page_Extend", 19999).and(r -> "pay".equals(r.get("ARG1")))).get(0);
        assertTrue(Long.parseLong(pay.get("ARG3")) >= 0);
        // The space in "v w" reaches ARGS as "+", giving "k=v+w".
        assertTrue(pay.get("ARGS").contains("k=v+w"));
        records(event("Page_Extend", 19999).and(r -> "late".equals(r.get("ARG1"))));
        assertEquals("e1", records(event("Page_net", 66306)).get(0).get("ARG1"));
        assertEquals("user", records(event("Page_login", 66301)).get(0).get("ARG1"));
    }

    @Test
    public void userAccountIsRecordedAndPutOnLaterRecords() {
        DoraemonUT.updateUserAccount("u9");
        DoraemonUT.userRegister("newbie");
        DoraemonUT.enterPage("me");
        DoraemonUT.leavePage("me");
        release();
        // Account and registration records go to Page_Usertrack, and the account "u9" then appears
        // as USERID on the later visit to "me".
        assertEquals("u9", records(event("Page_Usertrack", 1007)).get(0).get("ARG1"));
        assertEquals("newbie", records(event("Page_Usertrack", 1006)).get(0).get("ARG1"));
        assertEquals("u9", records(event("Page_me", 2001)).get(0).get("USERID"));
    }

    @Test
    public void pageAliasRenamesThePageOfItsKey() {
        // Works on the PageTracker directly, bypassing DoraemonUT, to use page keys and aliases.
        PageTracker tracker = kb.sRuntime.getEventTracker().getPageTracker();
        // Visits entered and left with key "detail" are recorded under the alias Page_ItemDetail
        // instead of the key.
        tracker.setPageAlias("detail", "Page_ItemDetail");
        tracker.enterWithPageKey(new Date(), "detail");
        tracker.leavePageByKey(new Date(), "detail");
        // A leave before the first enter keeps the alias for that enter.
        tracker.setPageAlias("cart", "Page_Basket");
        tracker.leavePage(new Date(), "cart", false);
        tracker.enterPage(new Date(), "cart", false);
        tracker.leavePage(new Date(), "cart", false);
        // One upload before and one after the clock passes the start delay.
        DoraemonUT.forceUpload();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        DoraemonUT.forceUpload();
        records(event("Page_ItemDetail", 2001));
        // Only the ending of the page name is checked, so any prefix in front of Page_Basket is
        // accepted.
        records(event(null, 2001).and(r -> r.get("PAGE").endsWith("Page_Basket")));
    }

    private static TraceConfigCache traceCache() {
        return kb.sRuntime.getConfig().getTraceConfigCache();
    }

    private static void restartRuntime() {
        DoraemonUT.uninit();
        // Plain "shop" channel, unlike the "shop@v2" used in start().
        DoraemonUT.init(app(), "shop", Doraemon.MODE_RELEASE, "key1", "secret1");
    }

    @Test
    public void aCrashAfterARestartIsReportedOnceByTheRunningRuntime() throws InterruptedException {
        restartRuntime();
        // The crash text holds the running runtime's hash, so only a report naming the runtime
        // alive now matches.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash-" + kb.sRuntime.hashCode());
        });
        crashing.start();
        crashing.join();
        String crash = "crash-" + kb.sRuntime.hashCode();
        // Waits for at least one matching error report, then settle() lets late duplicates arrive
        // before exactly one is required.
        TestSdk.await(() -> new ArrayList<String>(server.errors).stream().anyMatch(e -> e.contains(crash)));
        TestSdk.settle();
        assertEquals(1, new ArrayList<String>(server.errors).stream().filter(e -> e.contains(crash)).count());
    }

    @Test
    public void remoteConfigurationIsSyncedCachedAndMerged() {
        // A configuration request of an earlier runtime still under way would store its older answer.
        TestSdk.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "SyncConfigurationThread".equals(t.getName())));
        // Published before the restart, so the new runtime's first configuration sync receives a
        // session timeout of 45 and two page entries.
        server.publish("gc", "ut_session", "45");
        // p1 carries the name "Home"; p3 has no name.
        server.publish("tgc", "pages", "[{\"x\":\"p1\",\"e\":\"Home\"},{\"x\":\"p3\"}]");
        restartRuntime();
        TestSdk.await(() -> traceCache().getTraceConfig("p1") != null && kb.sRuntime.getConfig().getSessionTimeout() == 45);
        assertEquals("Home", traceCache().getTraceConfig("p1").getEname());
        // H5PageHelper resolves the name from the same cached entry.
        assertEquals("Home", H5PageHelper.getEName("p1"));

        // Counts earlier requests, so the wait below looks only at ones sent after this restart.
        int asked = server.configRequests.size();
        restartRuntime();
        // Other runtimes of this process may ask too: wait for the request that names the cached entry.
        TestSdk.await(() -> new ArrayList<String>(server.configRequests).stream().skip(asked)
                .anyMatch(cf -> cf.contains("\"pages\"")));

        // The new answer adds p2 and marks p1 with "del":"y"; after syncing p1 is gone, while p3,
        // absent from this answer, stays from the cache.
        server.publish("tgc", "pages", "[{\"x\":\"p2\"},{\"x\":\"p1\",\"del\":\"y\"}]");
        restartRuntime();
        TestSdk.await(() -> traceCache().getTraceConfig("p2") != null);
        assertNull(traceCache().getTraceConfig("p1"));
        assertNotNull(traceCache().getTraceConfig("p3"));
    }
}
