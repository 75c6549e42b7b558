/*
 * Tests the cloud settings service against the in-process server. It covers server and local
 * storage, input checks, built-in settings, listeners, and merging pushed settings by version; the
 * AuthThrottle helpers are also tested here. Each test restarts the SDK and signs up a fresh user
 * whose id the checks use. update() and read() wrap the callback API: update fails the test on
 * error, while read returns whatever data arrived, which may be null.
 */
package com.alibaba.wukong.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.TestSdk.Recorder;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.AuthThrottle;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.laiwang.protocol.core.Response;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingTest {

    private final CloudSettingService service = CloudSettingServiceImpl.getInstance();
    private final ImServer server = ImServer.getInstance();
    private long uid;

    @Before
    public void start() {
        TestSdk.restart();
        uid = TestSdk.signUp("set").getOpenId();
    }

    private CloudSetting update(String module, String key, String value) {
        Recorder<CloudSetting> r = new Recorder<CloudSetting>();
        // Every update in these tests uses the ALL scope.
        service.updateString(module, key, value, CloudSetting.EffectScopeType.ALL, r);
        assertTrue(r.await().error, r.ok);
        return r.data;
    }

    private String read(String module, String key) {
        Recorder<String> r = new Recorder<String>();
        service.getString(module, key, r);
        return r.await().data;
    }

    @Test
    public void updateStoresOnTheServerAndReadsBackAfterRestart() {
        CloudSetting saved = update("app", "theme", "dark");
        assertEquals("dark", saved.getValue());
        assertEquals("dark", server.settings.stored(uid, "app", "theme").settingValue);
        update("app", "size", "12");
        assertEquals("dark", read("app", "theme"));
        // Two successful updates leave the local settings version at 2.
        assertEquals(2, CloudSettingPref.getInstance().getVersion());

        // After a full restart and auto-login, the value is read back, so it survived the restart;
        // an unknown key reads as null.
        TestSdk.restart().autoLogin(uid);
        assertEquals("dark", read("app", "theme"));
        assertNull(read("app", "none"));
        Recorder<List<CloudSetting>> all = new Recorder<List<CloudSetting>>();
        // Modules and keys are paired by index. The missing pair is left out, and the rest keep
        // their request order.
        service.getSettings(new String[] {"app", "app", "app"}, new String[] {"size", "none", "theme"}, all);
        List<String> values = new ArrayList<String>();
        for (CloudSetting s : all.await().data) {
            values.add(s.getKey() + "=" + s.getValue());
        }
        assertEquals(Arrays.asList("size=12", "theme=dark"), values);
    }

    @Test
    public void badInputAndSignedOutAreRefused() {
        Recorder<CloudSetting> empty = new Recorder<CloudSetting>();
        // Refused with 101002: an empty value, a null scope, a module starting with WK_, and
        // module and key arrays of unequal length.
        service.updateString("app", "k", "", CloudSetting.EffectScopeType.ALL, empty);
        empty.assertFailed("101002");
        Recorder<CloudSetting> noScope = new Recorder<CloudSetting>();
        service.updateString("app", "k", "v", null, noScope);
        noScope.assertFailed("101002");
        Recorder<CloudSetting> reserved = new Recorder<CloudSetting>();
        service.updateString("WK_app", "k", "v", CloudSetting.EffectScopeType.ALL, reserved);
        reserved.assertFailed("101002");
        Recorder<List<CloudSetting>> unpaired = new Recorder<List<CloudSetting>>();
        service.getSettings(new String[] {"a"}, new String[0], unpaired);
        unpaired.assertFailed("101002");

        AuthService.getInstance().logout();
        Recorder<CloudSetting> out = new Recorder<CloudSetting>();
        service.updateString("app", "k", "v", CloudSetting.EffectScopeType.ALL, out);
        // While signed out, the update fails with 101003 and nothing reaches the server.
        out.assertFailed("101003");
        assertNull(server.settings.stored(uid, "app", "k"));
    }

    @Test
    public void builtInSettings() {
        Recorder<Void> locale = new Recorder<Void>();
        service.updateWKSetting(CloudSettingService.WKSettingType.LOCALE, "zh_CN", locale);
        assertTrue(locale.await().error, locale.ok);
        Recorder<Void> xpn = new Recorder<Void>();
        service.updateWKSetting(CloudSettingService.WKSettingType.XPN, "on", xpn);
        assertTrue(xpn.await().error, xpn.ok);

        Recorder<String> readLocale = new Recorder<String>();
        service.getWKSetting(CloudSettingService.WKSettingType.LOCALE, readLocale);
        assertEquals("zh_CN", readLocale.await().data);
        // The XPN value given as on is read back as 1 from the wk_xpn module under the key switch.
        assertEquals("1", read("wk_xpn", "switch"));
        // The locale setting is stored on the server under wk_locale with an effect scope of 1.
        assertEquals(Integer.valueOf(1), server.settings.stored(uid, "wk_locale", "lang").effectScope);
    }

    @Test
    public void listenersHearLocalUpdatesOnTheUiThread() {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        CloudSettingListener listener = settings -> {
            // The listener checks that it runs on the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            for (CloudSetting s : settings) {
                heard.add(s.getKey() + "=" + s.getValue());
            }
        };
        service.addCloudSettingListener(listener);
        update("app", "lang", "en");
        TestSdk.await(() -> heard.size() == 1);
        service.removeCloudSettingListener(listener);
        update("app", "lang", "fr");
        // Settling first gives a late callback time to arrive, so the check proves the removed
        // listener heard nothing more.
        TestSdk.settle();
        assertEquals(Arrays.asList("lang=en"), heard);
    }

    @Test
    public void pushFromAnotherDeviceMergesAndAnOlderOneDoesNotMoveBack() {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        CloudSettingListener listener = settings -> {
            for (CloudSetting s : settings) {
                heard.add(s.getKey() + "=" + s.getValue());
            }
        };
        service.addCloudSettingListener(listener);
        try {
            update("app", "a", "1");
            // A change made on another device arrives by push, is merged, and is heard by the
            // listener; the local version becomes 2.
            server.settings.updateFromOtherDevice(uid, "app", "b", "2");
            TestSdk.await(() -> heard.contains("b=2"));
            assertEquals("2", read("app", "b"));
            assertEquals(2, CloudSettingPref.getInstance().getVersion());

            CloudSettingModel stale = new CloudSettingModel();
            stale.openId = uid;
            stale.moduleName = "app";
            stale.key = "b";
            stale.settingValue = "old";
            stale.effectScope = 2;
            // A pushed setting whose version of 1 is older than the local version of 2.
            stale.version = 1L;
            CloudSettingPushModel push = new CloudSettingPushModel();
            push.latestVersion = 1L;
            push.cloudSettings = Collections.singletonList(stale);
            final List<Integer> acks = Collections.synchronizedList(new ArrayList<Integer>());
            server.push(uid, "setting", push, (Response r) -> acks.add(r.getStatus()));
            TestSdk.await(() -> !acks.isEmpty());
            // The stale push is still acked with 200, but it changes neither the value, the
            // version, nor what the listener has heard.
            assertEquals(Integer.valueOf(200), acks.get(0));
            assertEquals("2", read("app", "b"));
            assertEquals(2, CloudSettingPref.getInstance().getVersion());
            assertEquals(Arrays.asList("a=1", "b=2"), heard);
        } finally {
            // Removed in finally, so a failed assertion does not leave the listener in place for
            // later tests.
            service.removeCloudSettingListener(listener);
        }
    }

    @Test
    public void traceThrottleRules() {
        assertFalse(AuthThrottle.isVip());
        server.settings.updateFromOtherDevice(uid, "wk_phone", "vip_user", "3");
        // The vip flag turns on once wk_phone/vip_user is set from another device and pushed.
        TestSdk.await(AuthThrottle::isVip);

        assertFalse(AuthThrottle.isTriggeredToday("net"));
        AuthThrottle.markTriggeredToday("net");
        assertTrue(AuthThrottle.isTriggeredToday("net"));
        // The triggered-today mark is kept per key: marking net does not mark disk.
        assertFalse(AuthThrottle.isTriggeredToday("disk"));

        assertFalse(AuthThrottle.incrementAndCheck("send", 1));
        assertFalse(AuthThrottle.incrementAndCheck("send", 1));
        // With the same key and limit, the calls return false, false, true, then false again.
        assertTrue(AuthThrottle.incrementAndCheck("send", 1));
        assertFalse(AuthThrottle.incrementAndCheck("send", 1));

        AuthThrottle.uploadTrace("boom " + uid);
        // The trace must appear once under the user's id and also under 0, where it ends with the
        // traced text.
        TestSdk.await(() -> server.traces.uploaded(String.valueOf(uid)).size() == 1
                && server.traces.uploaded("0").stream().anyMatch(t -> t.endsWith("boom " + uid)));
    }
}
