package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.TestSdk.Recorder;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.context.IMModule;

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
    private final List<Follow> heard = Collections.synchronizedList(new ArrayList<Follow>());
    private final FollowListener listener = heard::addAll;

    @Before
    public void start() {
        TestSdk.restart();
        bob = TestSdk.signUp("bob").getOpenId();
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
        TestSdk.await(() -> heard.size() == 1);
        Recorder<Follow> status = new Recorder<Follow>();
        service().getStatus(0, bob, status);
        assertEquals(Follow.FollowStatus.FOLLOWING, status.await().data.status());
        Recorder<Follow> unknown = new Recorder<Follow>();
        service().getStatus(0, 42, unknown);
        assertTrue(unknown.await().ok);
        assertNull(unknown.data);
        assertEquals(bob, list(true).get(0).openId());

        service().removeFollowListener(listener);
        assertEquals(Follow.FollowStatus.NONE, follow(bob, false).status());
        assertTrue(list(true).isEmpty());
        TestSdk.settle();
        assertEquals(1, heard.size());

        AuthService.getInstance().logout();
        Recorder<Follow> out = new Recorder<Follow>();
        service().follow(0, bob, out);
        out.assertFailed("101003");
    }

    @Test
    public void followersArriveByDownSyncAndReload() {
        AuthService.getInstance().logout();
        TestSdk.login(bob);
        follow(ann, true);
        AuthService.getInstance().logout();
        heard.clear();
        TestSdk.login(ann);
        TestSdk.await(() -> !heard.isEmpty());
        List<Follow> followers = list(false);
        assertEquals(bob, followers.get(0).openId());
        assertEquals(Follow.FollowStatus.FOLLOWER, followers.get(0).status());
        assertTrue(list(true).isEmpty());

        follow(bob, true);
        Recorder<List<Follow>> all = new Recorder<List<Follow>>();
        service().fetchAllFollows(all);
        assertEquals(Follow.FollowStatus.BOTH, all.await().data.get(0).status());
        assertEquals(Follow.FollowStatus.BOTH, IMModule.getInstance().getFollowCache().queryFollow(bob).status());
    }

    @Test
    public void tooLongSyncReloadsAllRelations() {
        int limit = ImServer.getInstance().sync.tooLongLimit;
        ImServer.getInstance().sync.tooLongLimit = 2;
        try {
            AuthService.getInstance().logout();
            TestSdk.login(bob);
            for (int i = 0; i < 3; i++) {
                follow(ann, true);
                follow(ann, false);
            }
            follow(ann, true);
            AuthService.getInstance().logout();
            heard.clear();
            TestSdk.login(ann);
            TestSdk.await(() -> heard.size() == 1);
            assertEquals(Follow.FollowStatus.FOLLOWER, heard.get(0).status());
            assertEquals(bob, list(false).get(0).openId());
        } finally {
            ImServer.getInstance().sync.tooLongLimit = limit;
        }
    }
}
