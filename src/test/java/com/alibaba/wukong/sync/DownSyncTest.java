/*
 * Tests down-sync: how pushed and queued changes reach a registered data handler, and how the
 * sequence number advances and persists. Each test registers a new Module with a unique object
 * type taken from TYPES. This keeps handlers registered on SyncTask by earlier tests from taking
 * this test's data. The server publishes Change objects for the user, and Module records their
 * text and acks each batch. Tests compare the local seq with the syncSeq the server holds for the
 * user's connection. The last two tests drive SyncTask and SyncMergeTracker directly.
 */
package com.alibaba.wukong.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncInfo;
import com.alibaba.wukong.auth.SyncMergeTracker;
import com.alibaba.wukong.auth.SyncTask;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.laiwang.idl.FieldId;

import imserver.ImServer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownSyncTest {

    public static class Change {
        /**
         * Marks the field with id 1, the id used when a Change is decoded from the sync payload.
         */
        @FieldId(1)
        public String text;

        static Change of(String text) {
            Change c = new Change();
            c.text = text;
            return c;
        }
    }

    /** A module's handler: takes one object type, acks each batch (or fails it). */
    static class Module implements SyncDataHandler<Object> {
        final int type;
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Set from the test thread and read in the sync callback, hence volatile.
         */
        volatile boolean fail;
        final AtomicInteger failures = new AtomicInteger();

        Module(int type) {
            this.type = type;
        }

        @Override
        public TypeFilter getTypeFilter() {
            return new TypeFilter(type);
        }

        @Override
        public Type getModelType(int objectType) {
            // Every object type is decoded as Change.
            return Change.class;
        }

        @Override
        public void onReceived(List<Object> data, SyncAck ack) {
            if (fail) {
                failures.incrementAndGet();
                // A failed ack stores nothing, so the seq is not advanced and the data can come
                // again.
                ack.failed("not stored");
                return;
            }
            for (Object o : data) {
                received.add(((Change) o).text);
            }
            ack.success();
        }
    }

    /**
     * Incremented before each use, so the first test gets type 901.
     */
    private static final AtomicInteger TYPES = new AtomicInteger(900);

    private Module module;
    private ImServer server = ImServer.getInstance();

    @Before
    public void start() {
        TestSdk.restart();
        module = new Module(TYPES.incrementAndGet());
        SyncTask.registerHandler(module);
    }

    private static long seq() {
        return SyncService.getInstance().getSyncInfo().seq;
    }

    private static long serverSeq(long uid) {
        // Waits until the user has a connection, then reads the seq the server records for the
        // first one.
        TestSdk.await(() -> !ImServer.getInstance().connectionsOf(uid).isEmpty());
        return ImServer.getInstance().connectionsOf(uid).get(0).syncSeq;
    }

    /** The process ends; the server queues changes meanwhile; the app starts and signs in again. */
    private AuthService offlineThenBack(long uid, String... texts) {
        TestSdk.restart();
        for (String text : texts) {
            server.sync.publish(uid, module.type, Change.of(text));
        }
        // Waits until the server has queued all the texts before signing in, so the client finds a
        // gap to fetch.
        TestSdk.await(() -> server.sync.latestSeq(uid) >= texts.length);
        AuthService auth = AuthService.getInstance();
        auth.autoLogin(uid);
        return auth;
    }

    @Test
    public void pushFollowingTheLocalSeqIsAppliedAndStored() {
        AuthInfo info = TestSdk.signUp("sync1");
        server.sync.publish(info.getOpenId(), module.type, Change.of("a"));
        TestSdk.await(() -> seq() == 1 && serverSeq(info.getOpenId()) == 1);
        // The single change is delivered, and pts and highPts are stored as 10 and 100.
        assertEquals(Arrays.asList("a"), module.received);
        SyncInfo stored = SyncService.getInstance().getSyncInfo();
        assertEquals(10, stored.pts);
        assertEquals(100, stored.highPts);
    }

    @Test
    public void gapIsFetchedPageByPageInOrderAndSurvivesRestart() {
        long uid = TestSdk.signUp("sync2").getOpenId();
        offlineThenBack(uid, "a", "b", "c", "d");
        // Four changes queued while offline arrive in publish order, and both sides reach seq 4.
        TestSdk.await(() -> seq() == 4 && serverSeq(uid) == 4);
        assertEquals(Arrays.asList("a", "b", "c", "d"), module.received);

        AuthService again = TestSdk.restart();
        again.autoLogin(uid);
        TestSdk.awaitSignedIn(uid);
        // After another restart the seq is still 4, so it was persisted.
        assertEquals(4, seq());
        assertTrue(server.connectionsOf(uid).get(0).authHeaders.get("sync").startsWith("40,400;4;"));

        TestSdk.signUp("other");
        // A different user starts with seq 0, so the stored seq belongs to one user.
        assertEquals(0, seq());
    }

    @Test
    public void tooLongTakesTheServerStateAfterTheListenersReload() {
        long uid = TestSdk.signUp("sync3").getOpenId();
        int limit = server.sync.tooLongLimit;
        // The limit drops to 2 so that three queued changes exceed it; the finally block restores
        // it for other tests.
        server.sync.tooLongLimit = 2;
        try {
            final List<String> told = new ArrayList<String>();
            TestSdk.restart();
            SyncService.getInstance().addSyncEventListener(ack -> {
                told.add("reload");
                // Acking success lets sync go on after the reload notice.
                ack.success();
            });
            for (String text : new String[] {"a", "b", "c"}) {
                server.sync.publish(uid, module.type, Change.of(text));
            }
            TestSdk.await(() -> server.sync.latestSeq(uid) == 3);
            AuthService.getInstance().autoLogin(uid);
            TestSdk.await(() -> seq() == 3 && serverSeq(uid) == 3);
            assertEquals(Arrays.asList("reload"), told);
            // The listener is told once, none of the three changes reach the handler, and the seq
            // jumps to 3 with pts 30.
            assertTrue(module.received.isEmpty());
            assertEquals(30, SyncService.getInstance().getSyncInfo().pts);
        } finally {
            server.sync.tooLongLimit = limit;
        }
    }

    @Test
    public void failedAckLeavesTheSeqSoTheDataComesAgain() {
        long uid = TestSdk.signUp("sync4").getOpenId();
        module.fail = true;
        server.sync.publish(uid, module.type, Change.of("x"));
        TestSdk.await(() -> module.failures.get() == 1);
        TestSdk.settle();
        assertEquals(0, seq());
        // After a failed ack the seq stays 0 locally and on the server.
        assertEquals(0, serverSeq(uid));

        module.fail = false;
        server.sync.publish(uid, module.type, Change.of("y"));
        TestSdk.await(() -> seq() == 2);
        // After the failure is switched off, the next publish brings x again together with y, and
        // the seq reaches 2.
        assertEquals(Arrays.asList("x", "y"), module.received);
    }

    @Test
    public void alreadyReceivedPackageIsAckedWithoutDelivery() {
        TestSdk.signUp("sync5");
        SyncInfo local = new SyncInfo();
        local.seq = 5;
        SyncPushPackageModel old = new SyncPushPackageModel();
        old.startSeq = 3L;
        // Local seq 5 is ahead of this package's range of 3 to 4.
        old.endSeq = 4L;
        old.data = new ArrayList<>();
        final List<String> outcome = Collections.synchronizedList(new ArrayList<String>());
        SyncMergeTracker tracker = new SyncMergeTracker(null);
        tracker.addListener(new SyncMergeTracker.AckListener() {
            @Override
            public void onAckSuccess() {
                outcome.add("success");
            }

            @Override
            public void onAckFailure() {
                outcome.add("failure");
            }
        });
        new SyncTask(local).processPushPackage(old, tracker);
        TestSdk.await(() -> !outcome.isEmpty());
        // The old package is acked as a success and nothing is delivered to the handler.
        assertEquals(Arrays.asList("success"), outcome);
        assertTrue(module.received.isEmpty());
    }

    @Test
    public void trackerFinishesOnceWhenLastAcksCrossAndWaitsForEveryAck() {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch hold = new CountDownLatch(1);
        SyncMergeTracker.AckProcessor counting = new SyncMergeTracker.AckProcessor() {
            @Override
            public boolean beforeProcess() {
                runs.incrementAndGet();
                try {
                    // Blocks for up to 2 seconds, so that the later acks and the failure arrive
                    // while the first processing run is still going.
                    hold.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return true;
            }

            @Override
            public void rollback() {
                runs.addAndGet(100);
            }
        };
        SyncMergeTracker tracker = new SyncMergeTracker(null);
        tracker.addProcessor(counting);
        tracker.handleAck(null);
        tracker.handleAck(null);
        // Two acks and a failure reach the same tracker while it is busy.
        tracker.failed("late");
        TestSdk.settle();
        hold.countDown();
        TestSdk.settle();
        // A count of exactly 1 shows that beforeProcess ran once and rollback, which would add
        // 100, never ran.
        assertEquals(1, runs.get());

        runs.set(0);
        SyncMergeTracker two = new SyncMergeTracker(null);
        two.addProcessor(counting);
        List<SyncAck> acks = two.createAcks(2);
        acks.get(0).success();
        TestSdk.settle();
        // With two acks created, the processor waits until both have succeeded.
        assertEquals(0, runs.get());
        acks.get(1).success();
        TestSdk.await(() -> runs.get() == 1);
    }
}
