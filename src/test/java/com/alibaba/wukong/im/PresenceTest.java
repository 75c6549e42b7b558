/*
 * Checks how the app reports foreground and background to the server, and how its connected flag
 * follows the long connection. The tests drive MainActivity through its lifecycle with Robolectric
 * and move the paused main looper's clock forward with advance(). They then compare the list of
 * statuses the server recorded for the user. remoteSilent() reads private state of the
 * AppStatusTracker lifecycle callback by reflection. It finds that callback in the callback list
 * of the LIFECYCLE artifact.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.example.renrenstep.MainActivity;

import imserver.ImServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private final ImServer server = ImServer.getInstance();

    @Before
    public void start() {
        TestSdk.restart();
    }

    private static void advance(Duration time) {
        // idleFor moves the main looper's clock forward and runs each delayed task that falls due,
        // so report delays pass without real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Whether the app's presence listener has last taken a silent answer from the server. */
    private static boolean remoteSilent() {
        try {
            // Returns the mIsRemoteSilent field of the first registered callback whose enclosing
            // class is AppStatusTracker. It throws AssertionError if no such callback exists or if
            // reflection fails.
            LifecycleMonitor monitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
            Field callbacks = LifecycleMonitor.class.getDeclaredField("mCallbacks");
            callbacks.setAccessible(true);
            for (Object listener : (List<?>) callbacks.get(monitor)) {
                if (listener.getClass().getEnclosingClass() == AppStatusTracker.class) {
                    Field silent = listener.getClass().getDeclaredField("mIsRemoteSilent");
                    silent.setAccessible(true);
                    return silent.getBoolean(listener);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no presence listener");
    }

    @Test
    public void frontAndBackgroundAreReportedAfterTheirDelays() {
        long uid = TestSdk.signUp("pres").getOpenId();
        // The connection must be up before the activity starts, or the resume would not be
        // reported.
        TestSdk.await(AppStatusTracker::isConnected);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        TestSdk.settle();
        // Nothing is reported right after setup; the 0 appears only once 200 ms have passed.
        assertTrue(server.status.reported(uid).isEmpty());
        advance(Duration.ofMillis(200));
        TestSdk.await(() -> server.status.reported(uid).equals(Collections.singletonList(0)));
        TestSdk.await(() -> !remoteSilent());

        activity.pause().stop();
        // After pause and stop, 2 minutes pass with still only one report, and the 1 follows
        // within the next minute. The background delay is therefore over 2 and at most 3 minutes.
        advance(Duration.ofMinutes(2));
        TestSdk.settle();
        assertEquals(1, server.status.reported(uid).size());
        advance(Duration.ofMinutes(1));
        TestSdk.await(() -> server.status.reported(uid).equals(Arrays.asList(0, 1)));
        // The server records a switch before its answer reaches the app; a resume is only
        // reported once the app has taken the silent answer.
        TestSdk.await(PresenceTest::remoteSilent);

        activity.start().resume();
        advance(Duration.ofMillis(200));
        // The resume is reported 200 ms later, which makes three entries in total.
        TestSdk.await(() -> server.status.reported(uid).equals(Arrays.asList(0, 1, 0)));
    }

    @Test
    public void resumedWhileDisconnectedIsReportedOnTheNextResumeAfterConnecting() {
        // The activity is resumed before any sign-in, while there is no connection.
        assertFalse(AppStatusTracker.isConnected());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        advance(Duration.ofMillis(200));
        long uid = TestSdk.signUp("late").getOpenId();
        TestSdk.await(AppStatusTracker::isConnected);
        TestSdk.settle();
        // That early resume is never reported, even once the connection is up.
        assertTrue(server.status.reported(uid).isEmpty());

        // Only the next resume after connecting reports 0.
        activity.pause().resume();
        advance(Duration.ofMillis(200));
        TestSdk.await(() -> server.status.reported(uid).equals(Collections.singletonList(0)));
    }

    @Test
    public void connectedStateFollowsTheLongConnection() {
        TestSdk.signUp("conn");
        TestSdk.await(AppStatusTracker::isConnected);
        // When the server drops the connection, the flag goes false and then comes back on its own
        // when the client reconnects.
        server.dropConnections();
        TestSdk.await(() -> !AppStatusTracker.isConnected());
        TestSdk.await(AppStatusTracker::isConnected);
        AuthService.getInstance().logout();
        // Logging out clears the flag at once, without waiting.
        assertFalse(AppStatusTracker.isConnected());
    }
}
