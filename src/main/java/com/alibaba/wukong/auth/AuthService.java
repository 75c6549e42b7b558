/*
 * Process-wide entry point for login, logout and token state, held as a lazily created singleton.
 * One of the init methods must run first. Each one builds the AuthProvider, starts the LWP
 * connection, subscribes to kickout pushes and starts the component launcher, and each does
 * nothing once a provider exists. Public account actions then check initialization and forward to
 * the provider. The getters used by AuthExtension return null or 0 before init instead of
 * throwing, and AuthExtension calls the package-private getAccessToken, subscribe and refreshToken
 * to pass tokens to the connection.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.settings.CloudSettingHandler;
import com.alibaba.wukong.utils.PrefsTools;
import com.laiwang.protocol.android.Extension;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.android.ReceiveService;

/**
 * 用于登录，注册，退出。
 */
final public class AuthService {

    /**
     * The holder class is loaded, and the instance created, only on the first getInstance call;
     * class loading makes that creation thread-safe without locks.
     */
    static class InstanceHolder {
        public static AuthService sInstance = new AuthService();

        private InstanceHolder() {
        }
    }

    private static final String VERSION_MODULE = "au";

    public Context mContext;
    private DeviceInfo mDeviceInfo;
    private AuthProvider authProvider;

    public String mExtendDeviceId;

    private AuthService() {
    }

    public static AuthService getInstance() {
        return InstanceHolder.sInstance;
    }


    /**
     * Repeat calls do nothing because the first call sets authProvider; synchronized so two racing
     * calls cannot both build a provider.
     */
    public synchronized void init(Context context) {
        if (authProvider == null) {
            doInit(context, true, null);
            Log.d("WKAuthLog", "init success.");
        }
    }

    /**
     * Same as init(Context), but it starts LWP with the given extension instead of its service.
     */
    public synchronized  void initWithoutService(Context context, Extension extension) {
        if (authProvider == null) {
            doInit(context, false, extension);
            Log.d("WKAuthLog", "init success without service.");
        }
    }

    /**
     * A lighter setup with a custom processor class. Unlike doInit, it skips Doraemon, does not
     * set the sy version and constructs only SyncPushHandler of the push handlers.
     */
    public synchronized void init(Context context, Class<? extends ReceiveService> processor) {
        if (authProvider == null) {
            mContext = context;
            WKManager.setVersion(VERSION_MODULE, 19);
            Context applicationContext = context.getApplicationContext();
            PrefsTools.getInstance().init(applicationContext);
            authProvider = new AuthProvider(applicationContext);
            LWP.initializeProcessor(context, processor);
            LWP.subscribe("/push/kickout",new KickoutListener(authProvider));
            new SyncPushHandler();
            ComponentLauncher.getInstance().init(applicationContext);
            Log.d("WKAuthLog", "init LWP success ");
        }
    }

    /**
     * Shared by both standard init variants; isInit selects LWP.initialize when true, or
     * initializeWithoutService with the extension when false.
     */
    private void doInit(Context context, boolean isInit, Extension extension) {
        mContext = context;
        try {
            // A Doraemon failure is logged and setup continues.
            Doraemon.init(context);
        } catch (Exception e) {
            Log.e("WKAuthLog", "[IM] Doraemon init error", e);
        }

        WKManager.setVersion(VERSION_MODULE, 19);
        WKManager.setVersion("sy", 0);
        Context applicationContext = context.getApplicationContext();
        PrefsTools.getInstance().init(applicationContext);
        // The provider is built before LWP starts and before the kickout listener that receives
        // it. Setting it is what later init calls and checkInitialize test.
        authProvider = new AuthProvider(applicationContext);

        if (isInit) {
            LWP.initialize(applicationContext);
        } else {
            LWP.initializeWithoutService(applicationContext, extension);
        }

        LWP.subscribe("/push/kickout", new KickoutListener(authProvider));

        initPush();

        ComponentLauncher.getInstance().init(applicationContext);
    }

    private void initPush() {
        // The handlers are only constructed here; no reference to them is kept.
        new SyncPushHandler();
        new CloudSettingHandler();
        new PushSetup();
    }

    /**
     * Public actions call this so that use before init fails fast with IllegalStateException
     * instead of a NullPointerException.
     */
    private void checkInitialize() {
        if (authProvider == null) {
            throw new IllegalStateException("init should be invoked first!");
        }
    }

    public boolean isLogin() {
        checkInitialize();
        return authProvider.isLogin();
    }

    public void autoLogin(long openId) {
        checkInitialize();
        authProvider.autoLogin(openId);
    }

    @Deprecated
    public void login(LoginParam param , Callback<AuthInfo> callback){
        checkInitialize();
        authProvider.login(param , callback);
    }

    @Deprecated
    public void register(AuthParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.authenticate(param, true, callback);
    }

    @Deprecated
    public void login(AuthParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.authenticate(param, false, callback);
    }

    public void kickout(int type, String message, Callback<Void> callback) {
        checkInitialize();
        authProvider.kickout(type, message,callback);
    }

    @Deprecated
    public void sendLoginSms(SmsParam param, Callback<Void> callback) {
        checkInitialize();
        authProvider.sendLoginSms(param, callback);
    }

    @Deprecated
    public void loginBySms(SmsParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginBySms(param, callback);
    }

    public void login(ALoginParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.aLogin(param, callback);
    }

    public void login(TokenParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.tokenLogin(param, callback);
    }

    public void logout() {
        checkInitialize();
        // The provider's logout runs before the connection's logout.
        authProvider.logout();
        LWP.logout();
    }

    public AuthInfo latestAuthInfo() {

        // There is no checkInitialize here, so before init this returns null; AuthExtension and
        // the getters below handle that null.
        return authProvider == null ? null : authProvider.latestAuthInfo();
    }

    public long getOpenId() {
        AuthInfo mainUser = latestAuthInfo();
        // 0 means there is no logged-in user.
        return mainUser == null ? 0L : mainUser.getOpenId();
    }


    public String getDomain() {
        AuthInfo mainUser = latestAuthInfo();
        return mainUser == null ? null : mainUser.getDomain();
    }

    public String getDeviceId() {
        return authProvider == null ? null : authProvider.getDeviceId();
    }

    public void setDeviceId(String deviceId) {
        // Ignored before init; otherwise the id is only stored in mExtendDeviceId.
        if(authProvider != null){
            this.mExtendDeviceId  = deviceId;
        }
    }

    String getAccessToken() {
        return authProvider == null ? null : authProvider.getAccessToken();
    }

    void subscribe(String token) {
        if (authProvider != null) {
            authProvider.subscribe(token);
        }
    }

    void refreshToken() {
        if (authProvider != null) {
            authProvider.refreshToken(null);
        }
    }

    public void setNickname(String nickName){
        if (authProvider != null) {
            authProvider.setNickname(nickName);
        }
    }

    @Deprecated
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // Stored without an init check; AuthExtension.appSecret reads it.
        mDeviceInfo = deviceInfo;
    }

    @Deprecated
    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

}
