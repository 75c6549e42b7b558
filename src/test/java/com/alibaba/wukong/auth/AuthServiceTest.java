/*
 * Exercises AuthService end to end against the in-process ImServer under Robolectric. Each test
 * starts from TestSdk.restart, so SDK singletons are new while stored preferences carry over.
 * Results are read from the client through Recorder callbacks, AuthPreferences and login, logout
 * and kickout broadcasts, and from the server through its connections and account records.
 * Registration, the sign-in forms, SMS codes, restart with auto login, logout, kickout, token
 * refresh, device id, profile storage and notice push delivery are covered.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.TestSdk.Recorder;
import com.alibaba.wukong.idl.push.models.NoticeListModel;
import com.alibaba.wukong.idl.push.models.NoticeModel;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.alibaba.wukong.push.CustomData;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.android.ReceiveService;
import com.laiwang.protocol.core.Response;

import imserver.ImServer;
import imserver.ServerConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    /**
     * The list is synchronized so broadcasts recorded from callbacks can be read safely in await
     * conditions; it keeps their order.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private AuthService auth;

    @Before
    public void start() {
        // restart runs first, so every test gets a fresh AuthService and a clean broadcast record.
        auth = TestSdk.restart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuthProvider.ACTION_LOGIN);
        filter.addAction(AuthProvider.ACTION_LOGOUT);
        filter.addAction(AuthProvider.ACTION_KICKOUT);
        // The receiver is registered on the application context's LocalBroadcastManager, so it
        // hears the login, logout and kickout actions the SDK sends locally.
        LocalBroadcastManager.getInstance(TestSdk.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Waits for the user's connection to exist, then returns the first one the server holds.
     */
    private static ServerConnection serverSide(long openId) {
        TestSdk.await(() -> !ImServer.getInstance().connectionsOf(openId).isEmpty());
        return ImServer.getInstance().connectionsOf(openId).get(0);
    }

    @Test
    public void initConnectsWithTheAuthExtensionAndItsHeaders() {
        AuthInfo info = TestSdk.signUp("ann");
        ServerConnection connection = serverSide(info.getOpenId());
        assertEquals("renrenstep", connection.authHeaders.get("app-key"));
        assertEquals(auth.getDeviceId(), connection.authHeaders.get("did"));
        // "0,0;0;0" is the position SyncService reads for a user with nothing stored, so a new
        // account sends a zero sync position.
        assertEquals("0,0;0;0", connection.authHeaders.get("sync"));
        // A new account also has settings version "0", while ver only has to be present.
        assertEquals("0", connection.authHeaders.get("set-ver"));
        assertNotNull(connection.authHeaders.get("ver"));
    }

    /**
     * An empty ReceiveService subclass whose class name proves that init started the service class
     * it was given.
     */
    public static class Processor extends ReceiveService {
    }

    @Test
    public void otherInitVariantsAlsoConnect() throws Exception {
        // Clearing authProvider and LWP's connection lets init run again as if for the first time.
        Field provider = AuthService.class.getDeclaredField("authProvider");
        provider.setAccessible(true);
        provider.set(auth = AuthService.getInstance(), null);
        Field connection = LWP.class.getDeclaredField("sConnection");
        connection.setAccessible(true);
        connection.set(null, null);
        auth.init(TestSdk.app(), Processor.class);
        // Robolectric records started services instead of running them, and the next one must be
        // Processor.
        assertEquals(Processor.class.getName(), shadowOf((Application) TestSdk.app()).getNextStartedService().getComponent().getClassName());
        TestSdk.signUp("proc");

        provider.set(auth, null);
        connection.set(null, null);
        // The second form takes an AuthExtension directly, with no receive service, and must still
        // connect with the same app key.
        auth.initWithoutService(TestSdk.app(), new AuthExtension(TestSdk.app()));
        AuthInfo info = TestSdk.signUp("noservice");
        assertEquals("renrenstep", serverSide(info.getOpenId()).authHeaders.get("app-key"));
    }

    @Test
    public void registerAndSignInVariantsGiveTheUserAndBroadcastLogin() {
        String account = "bob-" + UUID.randomUUID();
        AuthParam reg = new AuthParam();
        reg.domain = TestSdk.DOMAIN;
        reg.account = account;
        reg.password = "secret";
        reg.nickname = "Bob";
        Recorder<AuthInfo> registered = new Recorder<AuthInfo>();
        auth.register(reg, registered);
        registered.await();
        assertTrue(registered.error, registered.ok);
        long openId = registered.data.getOpenId();
        assertEquals(TestSdk.DOMAIN, registered.data.getDomain());
        // Registration signs the user in, and exactly one login broadcast must have arrived by
        // then.
        assertEquals(Collections.singletonList(AuthProvider.ACTION_LOGIN), broadcasts);

        LoginParam login = new LoginParam();
        login.domain = TestSdk.DOMAIN;
        login.account = account;
        login.password = "secret";
        Recorder<AuthInfo> r1 = new Recorder<AuthInfo>();
        auth.login(login, r1);
        assertEquals(openId, r1.await().data.getOpenId());

        ALoginParam alogin = new ALoginParam();
        alogin.domain = TestSdk.DOMAIN;
        alogin.account = account;
        alogin.password = "secret";
        Recorder<AuthInfo> r2 = new Recorder<AuthInfo>();
        auth.login(alogin, r2);
        assertEquals(openId, r2.await().data.getOpenId());

        // The register parameters, with no nickname, also work as a login.
        reg.nickname = null;
        Recorder<AuthInfo> r3 = new Recorder<AuthInfo>();
        auth.login(reg, r3);
        assertEquals(openId, r3.await().data.getOpenId());

        // The current access token alone signs in, and the reply still carries the nickname from
        // registration.
        TokenParam token = new TokenParam();
        token.domain = TestSdk.DOMAIN;
        token.token = auth.getAccessToken();
        Recorder<AuthInfo> r4 = new Recorder<AuthInfo>();
        auth.login(token, r4);
        assertTrue(r4.await().error, r4.ok);
        assertEquals(openId, r4.data.getOpenId());
        assertEquals("Bob", r4.data.getNickname());

        // The session is stored on the device, and the server connection is signed in as the same
        // user id.
        assertEquals(openId, AuthPreferences.getInstance().loadUser().id);
        assertEquals(auth.getAccessToken(), AuthPreferences.getInstance().loadToken().accessToken);
        assertEquals(openId, serverSide(openId).uid);
    }

    @Test
    public void smsSignInUsesTheCodeTheServerSent() {
        // nanoTime makes the mobile number unique, so the server's last SMS code belongs to this
        // run.
        String mobile = "138" + System.nanoTime();
        SmsParam sms = new SmsParam();
        sms.domain = TestSdk.DOMAIN;
        sms.mobile = mobile;
        Recorder<Void> sent = new Recorder<Void>();
        auth.sendLoginSms(sms, sent);
        assertTrue(sent.await().error, sent.ok);

        sms.code = "wrong";
        Recorder<AuthInfo> wrong = new Recorder<AuthInfo>();
        auth.loginBySms(sms, wrong);
        // A wrong code fails with "403" and leaves nobody signed in.
        wrong.assertFailed("403");
        assertFalse(auth.isLogin());

        // The right code is read back from the server's account records.
        sms.code = ImServer.getInstance().accounts.lastSmsCode(TestSdk.DOMAIN, mobile);
        Recorder<AuthInfo> ok = new Recorder<AuthInfo>();
        auth.loginBySms(sms, ok);
        assertTrue(ok.await().error, ok.ok);
        assertTrue(auth.isLogin());
    }

    @Test
    public void wrongPasswordAndCallsBeforeInitFail() {
        AuthInfo info = TestSdk.signUp("carl");
        auth.logout();
        LoginParam login = new LoginParam();
        login.domain = TestSdk.DOMAIN;
        login.account = ImServer.getInstance().accounts.account(info.getOpenId()).account;
        login.password = "nope";
        Recorder<AuthInfo> r = new Recorder<AuthInfo>();
        auth.login(login, r);
        // A wrong password fails with "403", and no stored auth info is left after the logout.
        r.assertFailed("403");
        assertFalse(auth.isLogin());
        assertNull(auth.latestAuthInfo());

        Recorder<AuthInfo> dup = new Recorder<AuthInfo>();
        AuthParam again = new AuthParam();
        again.domain = TestSdk.DOMAIN;
        again.account = login.account;
        again.password = "x";
        auth.register(again, dup);
        // Registering an existing account fails with "409".
        dup.assertFailed("409");

        try {
            Constructor<AuthService> ctor = AuthService.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            // An AuthService made directly, never initialised, throws IllegalStateException from
            // isLogin.
            ctor.newInstance().isLogin();
            fail("used before init");
        } catch (IllegalStateException expected) {
            // init first
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sessionSurvivesRestartThroughAutoLogin() {
        AuthInfo info = TestSdk.signUp("dora");
        assertTrue(auth.isLogin());
        assertEquals(info.getOpenId(), auth.getOpenId());
        assertEquals(TestSdk.DOMAIN, auth.getDomain());
        String token = auth.getAccessToken();

        // After restart the stored session is not active until autoLogin runs.
        AuthService again = TestSdk.restart();
        assertFalse(again.isLogin());
        // autoLogin with a different user id leaves the client signed out; only the stored user's
        // id restores the session and its old token.
        again.autoLogin(info.getOpenId() + 1);
        assertFalse(again.isLogin());
        again.autoLogin(info.getOpenId());
        assertTrue(again.isLogin());
        assertEquals(info.getOpenId(), again.latestAuthInfo().getOpenId());
        assertEquals(token, again.getAccessToken());
        // The server must also see the restored user's connection again.
        serverSide(info.getOpenId());
    }

    @Test
    public void logoutClearsTheSession() {
        long openId = TestSdk.signUp("eve").getOpenId();
        auth.logout();
        assertFalse(auth.isLogin());
        // Logout removes the stored token, closes the server connection and sends a logout
        // broadcast.
        assertNull(AuthPreferences.getInstance().loadToken());
        TestSdk.await(() -> ImServer.getInstance().connectionsOf(openId).isEmpty());
        TestSdk.await(() -> broadcasts.contains(AuthProvider.ACTION_LOGOUT));
    }

    @Test
    public void kickoutReachesTheServerAndAServerKickEndsTheSession() {
        AuthInfo info = TestSdk.signUp("finn");
        Recorder<Void> r = new Recorder<Void>();
        // The server records each kickout as "openId:type:message", and the caller stays signed
        // in.
        auth.kickout(1, "bye others", r);
        assertTrue(r.await().error, r.ok);
        assertTrue(ImServer.getInstance().accounts.kickouts.contains(info.getOpenId() + ":1:bye others"));
        assertTrue(auth.isLogin());

        // A kick from the server ends the session: a kickout broadcast arrives, the client is
        // signed out and disconnected.
        ImServer.getInstance().accounts.kick(info.getOpenId(), "signed in elsewhere");
        TestSdk.await(() -> broadcasts.contains(AuthProvider.ACTION_KICKOUT));
        assertFalse(auth.isLogin());
        TestSdk.await(() -> !AppStatusTracker.isConnected());

        Recorder<Void> late = new Recorder<Void>();
        auth.kickout(1, "x", late);
        // A request after the kick fails with code "101003".
        late.assertFailed("101003");
    }

    @Test
    public void refusedTokenIsRefreshed() {
        AuthInfo info = TestSdk.signUp("gus");
        String old = auth.getAccessToken();
        // The server now refuses the user's current token, so the next request fails with "401".
        ImServer.getInstance().accounts.expireAccessTokens(info.getOpenId());
        Recorder<Void> r = new Recorder<Void>();
        auth.kickout(0, "", r);
        r.assertFailed("401");
        // The client then gets a new token and reconnects with it in the token header; both
        // conditions must hold together.
        TestSdk.await(() -> !old.equals(auth.getAccessToken())
                && auth.getAccessToken().equals(serverSide(info.getOpenId()).authHeaders.get("token")));
        // The server maps the new token to the same user, and the same token is stored on the
        // device.
        assertEquals(info.getOpenId(), ImServer.getInstance().accounts.uidOf(auth.getAccessToken()));
        assertEquals(auth.getAccessToken(), AuthPreferences.getInstance().loadToken().accessToken);
        Recorder<Void> after = new Recorder<Void>();
        auth.kickout(0, "", after);
        // The same request now succeeds with the new token.
        assertTrue(after.await().error, after.ok);
    }

    @Test
    public void deviceIdIsStableAndProfileIsStored() {
        String id = auth.getDeviceId();
        // The generated device id has 24 characters and stays the same after restart, since stored
        // preferences survive it.
        assertEquals(24, id.length());
        assertEquals(id, auth.getDeviceId());
        assertEquals(id, TestSdk.restart().getDeviceId());

        AuthService again = AuthService.getInstance();
        // setDeviceId replaces the generated id.
        again.setDeviceId("extended-id");
        assertEquals("extended-id", again.getDeviceId());

        AuthInfo info = TestSdk.signUp("hal");
        // setNickname updates both the latest auth info and the stored user, keeping the same user
        // id.
        again.setNickname("Hally");
        assertEquals("Hally", again.latestAuthInfo().getNickname());
        assertEquals("Hally", AuthPreferences.getInstance().loadUser().nickname);
        assertEquals(info.getOpenId(), AuthPreferences.getInstance().loadUser().id);

        DeviceInfo device = new DeviceInfo();
        device.setAppSecret("s3cret");
        again.setDeviceInfo(device);
        // A new AuthExtension reads back the app secret set through setDeviceInfo.
        assertEquals("s3cret", new AuthExtension(TestSdk.app()).appSecret());
    }

    @Test
    public void noticePushReachesTheAppListenerAndIsAcked() {
        AuthInfo info = TestSdk.signUp("ivy");
        final List<CustomData> received = new ArrayList<CustomData>();
        // The listener collects every CustomData batch the SDK dispatches to the app.
        CustomPushDispatcher.addListener(received::addAll);
        NoticeModel notice = new NoticeModel();
        notice.type = 7;
        notice.content = "hello";
        NoticeListModel list = new NoticeListModel();
        list.noticeModels = Collections.singletonList(notice);
        final List<Integer> acks = Collections.synchronizedList(new ArrayList<Integer>());
        // The server pushes a one-notice list on "biz/n" and records the status of the client's
        // ack.
        ImServer.getInstance().push(info.getOpenId(), "biz/n", list, (Response resp) -> acks.add(resp.getStatus()));
        TestSdk.await(() -> !received.isEmpty() && !acks.isEmpty());
        assertEquals(Integer.valueOf(7), received.get(0).type);
        assertEquals("hello", received.get(0).content);
        // The notice's type and content reach the app listener, and the client acks the push with
        // 200.
        assertEquals(Integer.valueOf(200), acks.get(0));
    }
}
