/*
 * Support for the SDK's Robolectric tests. await and settle drive the main looper while SDK
 * background threads work, and Recorder captures one Callback outcome so a test can block on it.
 * signUp, login, awaitSignedIn and awaitSynced wait on the in-process ImServer until client and
 * server agree. restart resets the SDK's static state by reflection and then runs init again, so a
 * test can start over like a new process while stored preferences survive. The static block starts
 * the analytics server before any helper runs.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthParam;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.laiwang.protocol.android.LWP;

import imserver.ImServer;
import utserver.AnalyticsServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: waiting for the SDK's background work, recording callbacks, and starting the
 * SDK afresh as a new app process would (the SDK's singletons live across Robolectric tests).
 */
public final class TestSdk {

    /**
     * Every helper and test signs up and logs in under this account domain.
     */
    public static final String DOMAIN = "test";

    static {
        // The SDK's usage records and monitor uploads go to the analytics server on this machine.
        AnalyticsServer.start();
    }

    private TestSdk() {
    }

    /** Runs the main looper until cond holds; fails after 30 s. */
    public static void await(BooleanSupplier cond) {
        // The 30 s deadline is wall-clock time, so a condition that never holds fails the test
        // instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling runs everything posted to the main looper, where callbacks arrive and can
            // change cond; the 5 ms sleep gives background threads time without a busy spin.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after cond holds, so work posted in the same pass as the result also runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a while for background work that should not change anything, then runs the looper. */
    public static void settle() {
        // settle has no condition: it idles the looper about every 10 ms for 300 ms, so a caller
        // can then assert that nothing changed.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new app process: the SDK's state is dropped (stored preferences stay), then init runs. */
    public static AuthService restart() {
        try {
            set(LWP.class, "sExtension", null);
            // The live connection is kept so onFailed can run on it after it is detached and LWP's
            // listener and subscriber collections are emptied.
            Object connection = get(LWP.class, "sConnection");
            set(LWP.class, "sConnection", null);
            ((Collection<?>) get(LWP.class, "LISTENERS")).clear();
            ((Map<?, ?>) get(LWP.class, "SUBSCRIBERS")).clear();
            if (connection != null) {
                Method fail = connection.getClass().getDeclaredMethod("onFailed", String.class);
                fail.setAccessible(true);
                fail.invoke(connection, "process ended");
            }
            // renew puts a fresh instance in each singleton field, so the next getInstance hands
            // back an object that has never been initialised.
            renew(Class.forName("com.alibaba.wukong.auth.AuthService$InstanceHolder"), "sInstance");
            set(Class.forName("com.alibaba.wukong.auth.DeviceIdUtils"), "cachedDeviceId", null);
            set(Class.forName("com.alibaba.wukong.auth.AuthPreferences$DeviceKeyProvider"), "KEY", null);
            renew(Class.forName("com.alibaba.wukong.auth.ComponentLauncher"), "sInstance");
            renew(Class.forName("com.alibaba.wukong.sync.SyncService"), "sInstance");
            set(Class.forName("com.alibaba.doraemon.Doraemon"), "sContext", null);
            DoraemonUT.uninit();
            set(Class.forName("com.alibaba.wukong.auth.StatisticsAlarm"), "initialized", false);
            set(Class.forName("com.alibaba.wukong.auth.AppMonitorBootstrap"), "initialized", false);
            set(Class.forName("com.alibaba.wukong.im.IMEngine"), "sStarted", false);
            set(Class.forName("com.alibaba.wukong.im.base.AppStatusTracker"), "isInited", false);
            set(Class.forName("com.alibaba.wukong.im.base.AppStatusTracker"), "isConnected", false);
            ((Map<?, ?>) get(Class.forName("com.alibaba.wukong.im.IMEngine"), "sServices")).clear();
            renew(Class.forName("com.alibaba.wukong.im.context.IMContext"), "sInstance");
            renew(Class.forName("com.alibaba.wukong.im.context.IMModule"), "sInstance");
            // Each entry is "class#field"; splitting on '#' gives the class name and the static
            // listener collection to empty.
            for (String listeners : new String[] {"com.alibaba.wukong.im.conversation.ConversationEventPoster#sListeners",
                    "com.alibaba.wukong.im.conversation.ConversationEventPoster#sChangeListeners",
                    "com.alibaba.wukong.im.message.MessageEventPoster#sListeners",
                    "com.alibaba.wukong.im.FollowEventPoster#sListeners"}) {
                String[] p = listeners.split("#");
                ((Collection<?>) get(Class.forName(p[0]), p[1])).clear();
            }
        } catch (ReflectiveOperationException e) {
            // Any missing class, field or method becomes an AssertionError, so a test fails at
            // once rather than running on stale state.
            throw new AssertionError(e);
        }
        // init on the renewed AuthService reads the preferences left in place, as a cold start
        // would.
        AuthService service = AuthService.getInstance();
        service.init(app());
        return service;
    }

    private static Object get(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Final fields are refused with an IllegalStateException that names the field, not
        // written.
        if (Modifier.isFinal(f.getModifiers())) {
            throw new IllegalStateException(name + " is final");
        }
        f.set(null, value);
    }

    private static void renew(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The field's declared type must have a no-argument constructor, private or not; its new
        // object replaces the old one.
        Constructor<?> ctor = f.getType().getDeclaredConstructor();
        ctor.setAccessible(true);
        f.set(null, ctor.newInstance());
    }

    /** A new account registered and signed in. */
    public static AuthInfo signUp(String nickname) {
        AuthParam param = new AuthParam();
        param.domain = DOMAIN;
        // A random UUID makes the account unique, so the same nickname can sign up again across
        // tests.
        param.account = nickname + "-" + UUID.randomUUID();
        // login later relies on this same password.
        param.password = "pw";
        param.nickname = nickname;
        Recorder<AuthInfo> r = new Recorder<AuthInfo>();
        AuthService.getInstance().register(param, r);
        r.await();
        // On failure, the recorded "code reason" text becomes the assertion message.
        assertTrue(r.error, r.ok);
        // A successful callback is not enough; this waits until the server also holds the new
        // user's connection.
        awaitSignedIn(r.data.getOpenId());
        return r.data;
    }

    /** Signs in again as a user made by signUp. */
    public static void login(long openId) {
        LoginParam param = new LoginParam();
        param.domain = DOMAIN;
        // The account name comes from the server's records, since signUp made it random.
        param.account = ImServer.getInstance().accounts.account(openId).account;
        param.password = "pw";
        Recorder<AuthInfo> r = new Recorder<AuthInfo>();
        AuthService.getInstance().login(param, r);
        r.await();
        assertTrue(r.error, r.ok);
        awaitSignedIn(openId);
    }

    /** Waits until the client signed in as openId has the whole of its down-sync queue. */
    public static void awaitSynced(long openId) {
        ImServer server = ImServer.getInstance();
        // Compares the first connection's acknowledged sequence with the latest one the server has
        // queued for that user.
        await(() -> server.connectionsOf(openId).get(0).syncSeq == server.sync.latestSeq(openId));
    }

    /** Waits until the IM server holds a connection signed in as openId. */
    public static void awaitSignedIn(long openId) {
        await(() -> !ImServer.getInstance().connectionsOf(openId).isEmpty());
    }

    /** Records one callback outcome. */
    public static class Recorder<T> implements Callback<T> {
        /**
         * Fields are volatile because callbacks can arrive on SDK threads while await polls them
         * from the test thread.
         */
        public volatile boolean done;
        public volatile boolean ok;
        public volatile T data;
        public volatile String code;
        public volatile String error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            ok = true;
            done = true;
        }

        @Override
        public void onException(String code, String reason) {
            this.code = code;
            // ok stays false here, and error joins code and reason for assertion messages.
            error = code + " " + reason;
            done = true;
        }

        @Override
        public void onProgress(T data, int progress) {
        }

        public Recorder<T> await() {
            // Returns this, so a test can chain a read such as r.await().data.
            TestSdk.await(() -> done);
            return this;
        }

        /**
         * Waits for the outcome, then checks only the failure code.
         */
        public void assertFailed(String expectedCode) {
            await();
            assertEquals(expectedCode, code);
        }
    }
}
