/*
 * Tests the follow service against an in-process ImServer with two users, bob and ann, where ann
 * is the one signed in when a test starts. Every Follow passed to the registered listener is
 * appended to heard, so tests count and inspect announcements. The helpers follow(), list() and
 * status() wrap each asynchronous call in a Recorder and block until it answers. switchTo()
 * changes the signed-in user so one user's change reaches the other by down-sync, and tests then
 * check the order, tag handling and the too-long sync that reloads all relations.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.TestSdk.Recorder;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncMergeTracker;
import com.alibaba.wukong.idl.im.models.FollowModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.relation.FollowSyncHandler;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowServiceTest {

    private long ann;
    private long bob;
    /**
     * Synchronized because the listener may append from a thread other than the test's.
     */
    private final List<Follow> heard = Collections.synchronizedList(new ArrayList<Follow>());
    /**
     * Adds every Follow of one announced batch.
     */
    private final FollowListener listener = heard::addAll;

    @Before
    public void start() {
        TestSdk.restart();
        bob = TestSdk.signUp("bob").getOpenId();
        // bob signs out so that ann, signed up next, is the current user.
        AuthService.getInstance().logout();
        ann = TestSdk.signUp("ann").getOpenId();
        service().addFollowListener(listener);
    }

    private static FollowService service() {
        return IMEngine.getIMService(FollowService.class);
    }

    private static Follow follow(long openId, boolean follow) {
        Recorder<Follow> r = new Recorder<Follow>();
        if (follow) {
            service().follow(0, openId, r);
        } else {
            service().unfollow(0, openId, r);
        }
        // A failed call fails the test with the recorder's error text as the message.
        assertTrue(r.await().error, r.ok);
        return r.data;
    }

    private static List<Follow> list(boolean followings) {
        Recorder<List<Follow>> r = new Recorder<List<Follow>>();
        if (followings) {
            service().listFollowings(0, 0, 10, r);
        } else {
            service().listFollows(0, 0, 10, r);
        }
        return r.await().data;
    }

    @Test
    public void followAndUnfollowAreStoredAndAnnounced() {
        Follow f = follow(bob, true);
        assertEquals(bob, f.openId());
        assertEquals(Follow.FollowStatus.FOLLOWING, f.status());
        // The follow is announced exactly once.
        TestSdk.await(() -> heard.size() == 1);
        Recorder<Follow> status = new Recorder<Follow>();
        service().getStatus(0, bob, status);
        assertEquals(Follow.FollowStatus.FOLLOWING, status.await().data.status());
        Recorder<Follow> unknown = new Recorder<Follow>();
        service().getStatus(0, 42, unknown);
        // An unknown user gives a successful answer with no data rather than an error.
        assertTrue(unknown.await().ok);
        assertNull(unknown.data);
        assertEquals(bob, list(true).get(0).openId());

        // With the listener removed the unfollow is not announced, so heard still holds one entry
        // after settle().
        service().removeFollowListener(listener);
        assertEquals(Follow.FollowStatus.NONE, follow(bob, false).status());
        assertTrue(list(true).isEmpty());
        TestSdk.settle();
        assertEquals(1, heard.size());

        AuthService.getInstance().logout();
        Recorder<Follow> out = new Recorder<Follow>();
        service().follow(0, bob, out);
        // Following while signed out fails with code "101003".
        out.assertFailed("101003");
    }

    /** Once the signed-in user's down-sync has caught up, signs in as openId with nothing heard yet. */
    private void switchTo(long openId) {
        // Waits for the current user's down-sync first, so its late announcements are not heard
        // after the clear below.
        TestSdk.awaitSynced(AuthService.getInstance().getOpenId());
        AuthService.getInstance().logout();
        heard.clear();
        TestSdk.login(openId);
    }

    @Test
    public void followersArriveByDownSyncAndReload() {
        switchTo(bob);
        // bob follows ann; ann learns of it only by down-sync after signing in, as a FOLLOWER
        // entry.
        follow(ann, true);
        switchTo(ann);
        TestSdk.await(() -> !heard.isEmpty());
        List<Follow> followers = list(false);
        assertEquals(bob, followers.get(0).openId());
        assertEquals(Follow.FollowStatus.FOLLOWER, followers.get(0).status());
        assertTrue(list(true).isEmpty());

        // Following bob back turns the relation into BOTH, both in fetchAllFollows and in the
        // local cache.
        follow(bob, true);
        Recorder<List<Follow>> all = new Recorder<List<Follow>>();
        service().fetchAllFollows(all);
        assertEquals(Follow.FollowStatus.BOTH, all.await().data.get(0).status());
        assertEquals(Follow.FollowStatus.BOTH, IMModule.getInstance().getFollowCache().queryFollow(bob).status());
    }

    private static Follow status(long openId) {
        Recorder<Follow> r = new Recorder<Follow>();
        service().getStatus(0, openId, r);
        return r.await().data;
    }

    @Test
    public void changesOfOneDownSyncBatchApplyInOrder() {
        // ann follows bob first; bob then follows and unfollows ann in one batch, and applied in
        // order that leaves ann following bob with no followers.
        follow(bob, true);
        switchTo(bob);
        follow(ann, true);
        follow(ann, false);
        switchTo(ann);
        TestSdk.await(() -> heard.size() == 2);
        assertEquals(Follow.FollowStatus.FOLLOWING, heard.get(1).status());
        assertEquals(Follow.FollowStatus.FOLLOWING, status(bob).status());
        assertTrue(list(false).isEmpty());
    }

    @Test
    public void aChangedTagFromDownSyncIsAChange() {
        follow(bob, true);
        TestSdk.awaitSynced(ann);
        TestSdk.await(() -> heard.size() == 1);
        FollowModel retagged = new FollowModel();
        retagged.openId = bob;
        retagged.status = Follow.FollowStatus.FOLLOWING.ordinal();
        retagged.tag = 9L;
        // Feeds the handler directly with the same status and a new tag of 9; the tag change alone
        // must update the store and be announced.
        new FollowSyncHandler().onReceived(Collections.<Object>singletonList(retagged), new SyncMergeTracker(null).createAck("4"));
        assertEquals(9, status(bob).tag());
        TestSdk.await(() -> heard.size() == 2);
    }

    @Test
    public void tooLongSyncReloadsAllRelations() {
        int limit = ImServer.getInstance().sync.tooLongLimit;
        // Lowered to 2, so the seven changes below make the sync too long; the finally block
        // restores the value for later tests.
        ImServer.getInstance().sync.tooLongLimit = 2;
        try {
            switchTo(bob);
            for (int i = 0; i < 3; i++) {
                follow(ann, true);
                follow(ann, false);
            }
            follow(ann, true);
            switchTo(ann);
            // Instead of seven changes ann hears one, the reloaded FOLLOWER relation.
            TestSdk.await(() -> heard.size() == 1);
            assertEquals(Follow.FollowStatus.FOLLOWER, heard.get(0).status());
            assertEquals(bob, list(false).get(0).openId());

            switchTo(bob);
            follow(ann, false);
            follow(ann, true);
            follow(ann, false);
            switchTo(ann);
            // After three more changes ending in unfollow, the reload yields one NONE announcement
            // and no stored status for bob.
            TestSdk.await(() -> heard.size() == 1);
            assertEquals(Follow.FollowStatus.NONE, heard.get(0).status());
            assertNull(status(bob));
            assertTrue(list(false).isEmpty());
        } finally {
            ImServer.getInstance().sync.tooLongLimit = limit;
        }
    }
}
