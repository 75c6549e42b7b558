/*
 * Tests the upload service against the ImServer instance. Each test writes random bytes to a file
 * in the app's files directory and starts an upload with an Observer that records progress and
 * outcome. It then waits with TestSdk.await until the observer has ended and compares what
 * server.uploads holds under the returned media id with the file. Before each test the SDK is
 * restarted and signed up as "up". The tests cover a large file with rising progress, a missing
 * path, identical content and joined requests, resuming after a failure part-way, and a file that
 * grows while it is uploaded.
 */
package com.alibaba.wukong.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.TestSdk;

import imserver.ImServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the application whose files directory holds every test file.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /** Records what an observer hears. */
    static class Observer implements UploadObserver {
        /**
         * Callbacks set these fields and the test thread reads them, so the list is synchronized
         * and the fields are volatile; percents keeps the order in which reports arrived, which
         * the ordering checks rely on.
         */
        final List<Integer> percents = Collections.synchronizedList(new ArrayList<Integer>());
        volatile String requestID;
        volatile String mediaId;
        /**
         * Integer rather than int, so null means no failure has been heard.
         */
        volatile Integer failCode;

        @Override
        public void updateUploadProgress(String requestID, int totalSize, int finishedSize, int percent) {
            percents.add(percent);
        }

        @Override
        public void onUploadFinished(String requestID, String mediaId) {
            this.requestID = requestID;
            this.mediaId = mediaId;
        }

        /**
         * The request id is recorded on failure as well, so a test can check which id a failure
         * reports, such as DefaultRequestID for a missing file.
         */
        @Override
        public void onUploadFail(String requestID, int code, String reason) {
            this.requestID = requestID;
            failCode = code;
        }

        /**
         * The condition every test polls: true once a finish with a media id or any failure has
         * been heard.
         */
        boolean ended() {
            return mediaId != null || failCode != null;
        }
    }

    /**
     * Both are process-wide instances, so server counters carry over between tests and are
     * compared against a value read at the start.
     */
    private final UploadService service = UploadService.getInstance();
    private final ImServer server = ImServer.getInstance();

    @Before
    public void start() {
        // The SDK is restarted and then signed up as "up" before each test, ahead of any upload.
        TestSdk.restart();
        TestSdk.signUp("up");
    }

    /**
     * Fills a file of exactly size bytes with random data, so no two calls produce the same
     * content; for example file("doc.txt", 1024 * 1024) writes 1 MiB.
     */
    private static File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        File f = new File(TestSdk.app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void fileOverTwentyMegabytesReachesTheServerWithRisingProgress() throws Exception {
        // 22 * 1024 * 1024 = 23,068,672 bytes, which puts the file over twenty megabytes.
        File photo = file("big.mp4", 22 * 1024 * 1024);
        Observer observer = new Observer();
        service.doUploadFile("req-1", photo.getPath(), observer);
        TestSdk.await(observer::ended);
        assertEquals("req-1", observer.requestID);
        assertTrue(observer.mediaId.startsWith("@"));
        assertArrayEquals(bytes(photo), server.uploads.content(observer.mediaId));
        assertTrue(observer.percents.size() > 1);
        // Every report must be strictly greater than the one before it, so a repeated percent
        // fails the test; the last one must be exactly 100.
        for (int i = 1; i < observer.percents.size(); i++) {
            assertTrue(observer.percents.get(i) > observer.percents.get(i - 1));
        }
        assertEquals(Integer.valueOf(100), observer.percents.get(observer.percents.size() - 1));

        Observer missing = new Observer();
        // There is no await here, so the failure for a path that does not exist must be reported
        // before doUploadFile returns, and under DefaultRequestID rather than "req-2".
        service.doUploadFile("req-2", new File(photo.getParent(), "none.jpg"), missing);
        assertEquals(UploadService.DefaultRequestID, missing.requestID);
        assertEquals(Integer.valueOf(UploadService.DefaultErrorCode), missing.failCode);
    }

    @Test
    public void sameContentMatchesLocallyAndConcurrentRequestsShareOneTask() throws Exception {
        File doc = file("doc.txt", 1024 * 1024);
        // The finished count accumulates across tests, so only the increase from this value is
        // checked.
        int before = server.uploads.finished.get();
        Observer first = new Observer();
        Observer second = new Observer();
        service.doUploadFile(doc, first);
        // The second request is started while the first is still running, with the same file.
        service.doUploadFile("joiner", doc, second);
        TestSdk.await(() -> first.ended() && second.ended());
        // An increase of exactly one means both requests were served by a single upload on the
        // server.
        assertEquals(before + 1, server.uploads.finished.get());
        assertEquals(first.mediaId, second.mediaId);
        assertTrue(first.mediaId.startsWith("lws://"));

        Observer again = new Observer();
        // Once the first upload is done, the same content must be answered at once: the same media
        // id and a single progress report of 100, with no await.
        service.doUploadFile("again", doc, again);
        assertEquals(first.mediaId, again.mediaId);
        assertEquals(Collections.singletonList(100), again.percents);
        // Waiting for background work to settle before rechecking ensures that no second upload
        // started later.
        TestSdk.settle();
        assertEquals(before + 1, server.uploads.finished.get());
    }

    @Test
    public void interruptedUploadResumesFromItsBreakpoint() throws Exception {
        File clip = file("clip.mp4", 512 * 1024);
        // 256 KiB is half of the 512 KiB clip, so the server fails the upload once, midway; the
        // expected code is 500.
        server.uploads.failOnceAt = 256 * 1024;
        Observer failed = new Observer();
        service.doUploadFile(clip, failed);
        TestSdk.await(failed::ended);
        assertEquals(Integer.valueOf(500), failed.failCode);

        // The clip is kept under another name and a new one takes its old name.
        File kept = new File(clip.getParent(), "kept.mp4");
        // Different random bytes are written under the old name. The final comparison with kept's
        // bytes therefore passes only if the resumed upload sent the kept file's content.
        assertTrue(clip.renameTo(kept));
        file("clip.mp4", 512 * 1024);
        // Clearing the offsets makes index 0 the first chunk of the resumed upload; an offset
        // above 0 shows it did not restart from the beginning.
        server.uploads.chunkOffsets.clear();
        Observer resumed = new Observer();
        service.doUploadFile(kept, resumed);
        TestSdk.await(resumed::ended);
        assertNotNull(resumed.mediaId);
        assertTrue(server.uploads.chunkOffsets.get(0) > 0);
        assertArrayEquals(bytes(kept), server.uploads.content(resumed.mediaId));
    }

    @Test
    public void streamingUploadFollowsTheGrowingFileUntilFinished() throws Exception {
        File voice = new File(TestSdk.app().getFilesDir(), "voice.amr");
        byte[] part1 = new byte[100 * 1024];
        byte[] part2 = new byte[50 * 1024];
        new Random().nextBytes(part1);
        new Random().nextBytes(part2);
        Observer observer = new Observer();
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(part1);
            out.flush();
            // Only the first 100 KiB are in the file when the streaming upload starts.
            UploadController controller = service.doUploadStreamingFile(voice.getPath(), observer);
            // Waiting for the first progress report makes the second 50 KiB arrive after the
            // upload has begun.
            TestSdk.await(() -> !observer.percents.isEmpty());
            out.write(part2);
            out.flush();
            // finish() is called after the last write and flush, so the upload can end at 150 KiB;
            // the content check compares all of it.
            controller.finish();
        }
        TestSdk.await(observer::ended);
        assertArrayEquals(bytes(voice), server.uploads.content(observer.mediaId));
        assertEquals(Integer.valueOf(100), observer.percents.get(observer.percents.size() - 1));
    }
}
