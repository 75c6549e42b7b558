/*
 * Runs the hot patch updater under Robolectric against a local HotPatchServer. A test publishes a
 * patch for an app version and a group, calls requestUpdate, then checks both the callbacks the
 * updater sends and the query the server received. The download test fetches the published file
 * with Downloader, and HotPatchDownloadListener compares it with an md5 and reports success or
 * failure. The updater is one shared instance, so its listener and ttid are set again before every
 * test.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.alibaba.wukong.TestSdk;
import com.taobao.update.Downloader;

import hotpatch.HotPatchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotPatchTest {

    /** What the app hears from the query and the download. */
    static class Events implements HotPatchQueryListener, DownloadCallback {
        /**
         * The list is synchronized and info is volatile because the download test polls them
         * through TestSdk.await while the results are being reported.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        volatile HotPatchUpdateInfo info;

        public void notifyToDownload(String group, boolean hasUpdate, HotPatchUpdateInfo updateInfo) {
            seen.add("download " + group + " " + hasUpdate);
            info = updateInfo;
        }

        public void queryNextGroup(String currentGroup) {
            seen.add("next " + currentGroup);
        }

        public void onSuccess() {
            seen.add("ok");
        }

        public void onFailure() {
            seen.add("failed");
        }
    }

    /**
     * JUnit creates a new test instance for each method, so each test starts its own server, while
     * getInstance hands every test the same updater.
     */
    private final HotPatchServer server = HotPatchServer.start();
    private final Events events = new Events();
    private final HotPatchUpdater updater = HotPatchUpdater.getInstance();

    /**
     * The shared updater would otherwise keep the listener and ttid from an earlier test.
     */
    @Before
    public void listen() {
        updater.setResultListener(events);
        updater.setTtid("ttid-7");
    }

    private Application app() {
        return (Application) TestSdk.app();
    }

    @Test
    public void queryFindsThePatchOfTheGroupOrTheNextGroup() {
        server.supportApp("5.0");
        // The published patch "3" is newer than the installed "2", so group im gets an update. The
        // reported size "11" is the byte length of "patch-bytes".
        String url = server.publish("5.0", "im", "3", "patch-bytes".getBytes());
        updater.requestUpdate(app(), "5.0", "2", "im");
        assertEquals(Collections.singletonList("download im true"), events.seen);
        assertEquals(url, events.info.getUrl());
        assertEquals("3", events.info.getVersion());
        assertEquals("11", events.info.getSize());
        // The server sees the installed patch version, the device model, the group, and the ttid
        // that listen() set.
        assertEquals("2", server.lastQuery.get("patchVersion"));
        assertEquals(Build.MODEL, server.lastQuery.get("model"));
        assertEquals("im", server.lastQuery.get("group"));
        assertEquals("ttid-7", server.lastTtid);

        // The installed version 3 equals the published one, which leads to "next im". App version
        // 4.0 was never supported, which gives "download im false" with null info.
        updater.requestUpdate(app(), "5.0", "3", "im");
        updater.requestUpdate(app(), "4.0", "1", "im");
        assertEquals("next im", events.seen.get(1));
        assertEquals("download im false", events.seen.get(2));
        assertNull(events.info);
    }

    @Test
    public void downloadIsCheckedAgainstTheMd5() throws Exception {
        server.supportApp("6.0");
        server.publish("6.0", "core", "1", "the patch".getBytes());
        updater.requestUpdate(app(), "6.0", "0", "core");
        HotPatchUpdateInfo info = events.info;
        File target = new File(TestSdk.app().getFilesDir(), "p1");
        Downloader.download(info.getUrl(), target.getPath(), new HotPatchDownloadListener("core", info.getVersion(), info.getMd5(), events));
        TestSdk.await(() -> events.seen.contains("ok"));

        // The same file with a wrong md5 is reported as "failed" even though the download itself
        // works.
        Downloader.download(info.getUrl(), target.getPath(), new HotPatchDownloadListener("core", info.getVersion(), "0badmd5", events));
        TestSdk.await(() -> events.seen.contains("failed"));
        // The list is cleared so that the next "failed" can only come from the missing URL.
        events.seen.clear();
        Downloader.download(info.getUrl() + "-missing", target.getPath(), new HotPatchDownloadListener("core", "1", info.getMd5(), events));
        TestSdk.await(() -> events.seen.contains("failed"));
        // The failed download of the missing URL leaves the file written by the earlier downloads
        // in place.
        assertTrue(target.length() > 0);
    }
}
