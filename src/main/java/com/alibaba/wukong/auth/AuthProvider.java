/*
 * Runs every sign-in variant by building a LoginModel and sending it through the OAuthI login or
 * alogin RPC. On success, onSignedIn saves the token and user to AuthPreferences, sets the
 * in-memory session, broadcasts the login and then authenticates the long connection. mAuthInfo
 * and mToken hold the shared session state, and logout, kickout and a refused refresh all end it
 * through clearSession. Token refresh allows one request at a time and applies its result only if
 * the session it started from is still current.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.idl.auth.client.OAuthI;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.rpc.RequestCallback;
import com.laiwang.idl.client.ServiceFactory;
import com.laiwang.protocol.android.LWP;

/**
 * The sign-in logic behind AuthService: the OAuth RPCs, the stored session (through
 * AuthPreferences), the connection's token, and the account broadcasts.
 */
class AuthProvider {

    /**
     * Actions of the synchronous local broadcasts sent on sign-in, on logout or a refused refresh,
     * and on a server kickout.
     */
    static final String ACTION_LOGIN = "com.alibaba.wukong.auth.LOGIN";
    static final String ACTION_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";
    static final String ACTION_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";

    private final Context mContext;
    private volatile AuthInfo mAuthInfo;
    private volatile OAuthModel mToken;
    /**
     * True while a refresh RPC is in flight; read and written only under this object's lock.
     */
    private boolean mRefreshing;

    AuthProvider(Context context) {
        mContext = context;
        // Preferences are initialised here, before autoLogin or any sign-in loads or saves through
        // them.
        AuthPreferences.getInstance().init(context);
    }

    boolean isLogin() {
        return mAuthInfo != null;
    }

    /** Restores the session stored for openId, if there is one. */
    void autoLogin(long openId) {
        UserInfo user = AuthPreferences.getInstance().loadUser();
        OAuthModel token = AuthPreferences.getInstance().loadToken();
        // Restores the session only when the stored user id equals openId and a non-empty access
        // token is stored; otherwise nothing changes and the miss is traced once.
        if (user == null || user.id != openId || token == null || TextUtils.isEmpty(token.accessToken)) {
            TraceUtils.errorOnce("[TAG] Auth auto", "[Auth] no stored session for " + openId, "auth");
            return;
        }
        // The session is set before the broadcast so receivers already see isLogin() true, and the
        // connection is authenticated after it, matching broadcast's ordering rule.
        mToken = token;
        mAuthInfo = new AuthInfo(user.id, user.domain, user.nickname);
        broadcast(ACTION_LOGIN);
        subscribe(token.accessToken);
    }

    void login(LoginParam param, Callback<AuthInfo> callback) {
        if (param == null) {
            // A null param fails through the callback with code 101002 and sends no RPC; the other
            // entry points below do the same.
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        oauth(false, model(LoginModel.TYPE_PASSWORD, param.domain, param.account, param.password), callback);
    }

    void authenticate(AuthParam param, boolean isRegister, Callback<AuthInfo> callback) {
        if (param == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        LoginModel model = model(isRegister ? LoginModel.TYPE_REGISTER : LoginModel.TYPE_PASSWORD,
                param.domain, param.account, param.password);
        model.nickname = param.nickname;
        oauth(false, model, callback);
    }

    void aLogin(ALoginParam param, Callback<AuthInfo> callback) {
        if (param == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        oauth(true, model(LoginModel.TYPE_PASSWORD, param.domain, param.account, param.password), callback);
    }

    void tokenLogin(TokenParam param, Callback<AuthInfo> callback) {
        if (param == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        // Token sign-in sends no account or password, only the domain and the caller's token, and
        // it goes through alogin.
        LoginModel model = model(LoginModel.TYPE_TOKEN, param.domain, null, null);
        model.token = param.token;
        oauth(true, model, callback);
    }

    void sendLoginSms(SmsParam param, Callback<Void> callback) {
        if (param == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        // Only asks the server to send a code; no session state changes until loginBySms succeeds.
        ServiceFactory.get(OAuthI.class).sendLoginSms(param.domain, param.mobile, new RequestCallback<Void>(callback, true) {
        });
    }

    void loginBySms(SmsParam param, Callback<AuthInfo> callback) {
        if (param == null) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        LoginModel model = model(LoginModel.TYPE_SMS, param.domain, param.mobile, null);
        model.code = param.code;
        oauth(false, model, callback);
    }

    void kickout(int type, String message, Callback<Void> callback) {
        // Kicking out needs a signed-in session; otherwise the caller gets the not-logged-in error
        // and no RPC is sent.
        if (!isLogin()) {
            CallbackUtils.onException(callback, WKConstants.ERR_NOT_LOGIN, WKConstants.ERR_NOT_LOGIN_REASON);
            return;
        }
        ServiceFactory.get(OAuthI.class).kickout(type, message, new RequestCallback<Void>(callback, true) {
        });
    }

    void logout() {
        clearSession(ACTION_LOGOUT);
    }

    /** The server kicked this session out. */
    void onKicked() {
        clearSession(ACTION_KICKOUT);
    }

    AuthInfo latestAuthInfo() {
        return mAuthInfo;
    }

    String getDeviceId() {
        return DeviceIdUtils.getDeviceId(mContext);
    }

    String getAccessToken() {
        OAuthModel token = mToken;
        return token == null ? null : token.accessToken;
    }

    /** Authenticates the long connection with the token. */
    void subscribe(String token) {
        LWP.auth(token);
    }

    /**
     * Trades the refresh token for new tokens. A refused refresh token ends the session.
     */
    void refreshToken(final Callback<?> callback) {
        // The snapshot is taken before the request, and the callbacks apply the result only if
        // mToken is still this same object. A logout or new sign-in during the refresh is
        // therefore not overwritten: logout sets mToken to null, so a later successful refresh
        // saves nothing.
        final OAuthModel token = mToken;
        synchronized (this) {
            // No token, no refresh token, or a refresh already running all answer with the
            // not-logged-in error.
            if (token == null || TextUtils.isEmpty(token.refreshToken) || mRefreshing) {
                CallbackUtils.onException(callback, WKConstants.ERR_NOT_LOGIN, WKConstants.ERR_NOT_LOGIN_REASON);
                return;
            }
            mRefreshing = true;
        }
        ServiceFactory.get(OAuthI.class).refreshToken(token.refreshToken, new RequestCallback<OAuthModel>(new Callback<OAuthModel>() {
            @Override
            public void onSuccess(OAuthModel model) {
                synchronized (AuthProvider.this) {
                    // Cleared first, so the next refreshToken call can start whatever the outcome.
                    mRefreshing = false;
                }
                if (mToken == token) {
                    mToken = model;
                    AuthPreferences.getInstance().saveToken(model);
                    subscribe(model.accessToken);
                }
                // The caller hears success with null data even when the new token was discarded as
                // stale.
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onException(String code, String reason) {
                synchronized (AuthProvider.this) {
                    mRefreshing = false;
                }
                // Only a 401 on the still-current token ends the session, broadcast as logout; any
                // other error is just passed on.
                if ("401".equals(code) && mToken == token) {
                    clearSession(ACTION_LOGOUT);
                }
                CallbackUtils.onException(callback, code, reason);
            }

            @Override
            public void onProgress(OAuthModel data, int progress) {
            }
        }) {
        });
    }

    void setNickname(String nickname) {
        // The nickname is always persisted. The in-memory AuthInfo is immutable, so it is
        // replaced, and only when signed in and the new name is non-empty.
        AuthPreferences.getInstance().updateNickname(nickname);
        AuthInfo info = mAuthInfo;
        if (info != null && !TextUtils.isEmpty(nickname)) {
            mAuthInfo = new AuthInfo(info.getOpenId(), info.getDomain(), nickname);
        }
    }

    private static LoginModel model(int type, String domain, String account, String password) {
        LoginModel model = new LoginModel();
        model.type = type;
        model.domain = domain;
        model.account = account;
        model.password = password;
        return model;
    }

    private void oauth(boolean aLogin, LoginModel model, final Callback<AuthInfo> callback) {
        RequestCallback<OAuthModel> handler = new RequestCallback<OAuthModel>(new Callback<OAuthModel>() {
            @Override
            public void onSuccess(OAuthModel result) {
                // onSignedIn runs before the caller's onSuccess, so the session is stored,
                // broadcast and subscribed by the time the caller hears of it; progress reports
                // are ignored.
                CallbackUtils.onSuccess(callback, onSignedIn(result));
            }

            @Override
            public void onException(String code, String reason) {
                CallbackUtils.onException(callback, code, reason);
            }

            @Override
            public void onProgress(OAuthModel data, int progress) {
            }
        }) {
        };
        if (aLogin) {
            ServiceFactory.get(OAuthI.class).alogin(model, handler);
        } else {
            ServiceFactory.get(OAuthI.class).login(model, handler);
        }
    }

    private AuthInfo onSignedIn(OAuthModel result) {
        UserInfo user = new UserInfo();
        // A missing openId is stored as 0.
        user.id = result.openId == null ? 0 : result.openId;
        user.domain = result.domain;
        user.nickname = result.nickname;
        // Order matters: persist, then set memory, then broadcast, then subscribe, so receivers
        // can read the new account from memory and storage before the connection delivers its
        // data.
        AuthPreferences.getInstance().saveToken(result);
        AuthPreferences.getInstance().saveUser(user);
        mToken = result;
        AuthInfo info = new AuthInfo(user.id, user.domain, user.nickname);
        mAuthInfo = info;
        broadcast(ACTION_LOGIN);
        subscribe(result.accessToken);
        TraceUtils.infoOnce("[TAG] Auth login", "[Auth] login " + user.id, "auth");
        return info;
    }

    private void clearSession(String action) {
        // Memory is cleared before the broadcast, so receivers already see isLogin() false and
        // getAccessToken() null.
        mAuthInfo = null;
        mToken = null;
        AuthPreferences.getInstance().clearTokens();
        broadcast(action);
    }

    /**
     * Told at once, on this thread, and before the connection signs in as a new account: the
     * receivers drop the previous account's state before any of the new account's data arrives.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(action));
    }
}
