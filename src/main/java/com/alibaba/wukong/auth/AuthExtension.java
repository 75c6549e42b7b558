/*
 * Plugs the auth layer into the LWP connection extension by supplying the virtual host, query
 * parameters, per-request headers, the sync position header and the URIs that need no token. Token
 * callbacks from the connection go back to AuthService, which subscribes with the current token or
 * asks for a refresh. Most values are read live on each call from the AuthService singleton,
 * WKManager and the settings and sync services, so results follow login state as it changes. Only
 * the trace token and the version string are held in fields.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.AndroidTools;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.protocol.Config;
import com.laiwang.protocol.android.DeviceListener;
import com.laiwang.protocol.android.Extension;
import com.laiwang.protocol.android.TokenListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthExtension extends Extension {

    protected Context mContext;
    private String traceToken;
    private String mVersion;

    public AuthExtension(Context context) {
        mContext = context;
        initData();
    }

    private void initData() {
        try {
            // An Exception from the metadata lookup is printed and leaves traceToken null, so
            // construction does not fail here.
            this.traceToken = AndroidTools.getMetaData(mContext, "wk.traceToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getAppKey() {
        return WKManager.getAppKey(mContext);
    }

    protected String getTraceToken() {
        return traceToken;
    }

    /**
     * Lazily caches the version on first use; synchronized so concurrent first calls do not race
     * on mVersion.
     */
    private synchronized String getVersion() {
        if (mVersion == null) {
            mVersion = InnerWKManager.getWKVer();
        }

        return mVersion;
    }

    @Override
    protected final Map<String, String> vipParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ver", getVersion());
        map.put("appkey", getAppKey());
        WKConstants.Environment env = WKManager.getEnvironment();
        // The env entry is sent only when the environment is not ONLINE.
        if (env != WKConstants.Environment.ONLINE) {
            map.put("env", env.getValue());
        }
        // Besides building the map, this records the user as openId@domain in Config._UID; with no
        // auth info or open id 0, the earlier value is left as it was.
        AuthInfo info = AuthService.getInstance().latestAuthInfo();
        long openId = info == null ? 0L : info.getOpenId();
        if (openId != 0) {
            Config._UID = openId + "@" + info.getDomain();
        }
        return map;
    }

    @Override
    public final String vhost() {
        return "WK";
    }

    @Override
    public final Map<String, String> cacheHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("token", AuthService.getInstance().getAccessToken());
        headers.put("ua", WKManager.getUserAgent(mContext));
        headers.put("did", AuthService.getInstance().getDeviceId());
        headers.put("app-key", getAppKey());
        headers.put("trace", Utils.utf8Encode(getTraceToken()));
        headers.put("wv", getVersion());
        // Concatenating with an empty string turns the settings version into its decimal text.
        headers.put("set-ver", CloudSettingPref.getInstance().getVersion() + "");
        return headers;
    }

    @Override
    public final Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        SyncInfo syncInfo = SyncService.getInstance().getSyncInfo();
        if(syncInfo != null) {
            // The sync position is written as pts,highPts;seq;timestamp, so pts 10, highPts 12,
            // seq 3 and timestamp 1000 give 10,12;3;1000. With no sync info the header is left out
            // and the map is empty.
            String syncInfoValue = syncInfo.pts + "," + syncInfo.highPts + ";" + syncInfo.seq + ";" + syncInfo.timestamp;
            String debug = "[Auth] syncInfo " + syncInfoValue;
            TraceUtils.infoOnce("[TAG] Auth header", debug, "auth");
            Log.v("WKAuthLog", "syncInfo " + syncInfoValue);
            headers.put("sync", syncInfoValue);
        }
        return headers;
    }

    @Override
    public final List<String> noAuthUris() {
        // These four request paths are reported to the connection layer as needing no token.
        return Arrays.asList("/r/OAuthI/refreshToken", "/r/OAuthI/login", "/r/OAuthI/sendLoginSms", "/r/OAuthI/alogin");
    }

    @Override
    public final void tokenRequired() {
        // With no access token there is nothing to subscribe with, so the callback is ignored.
        String token = AuthService.getInstance().getAccessToken();
        if (token != null) {
            AuthService.getInstance().subscribe(token);
        }
    }

    @Override
    public final void tokenInvalid() {
        String token = AuthService.getInstance().getAccessToken();
        // A refresh is requested only when a token already exists.
        if (token != null) {
            AuthService.getInstance().refreshToken();
        }
    }

    @Override
    public final void tokenAuthResult(TokenListener.AuthResult result) {
    }

    @Override
    public final String authUri() {
        return "/reg";
    }

    @Override
    public final String appSecret() {
        // Reads the deprecated device info set through AuthService.setDeviceInfo; it returns null
        // when none was set.
        DeviceInfo info = AuthService.getInstance().getDeviceInfo();
        return info == null ? null : info.getAppSecret();
    }

    @Override
    public final void deviceAuthResult(DeviceListener.DeviceAuthResult result) {
    }

    /**
     * Subclassing WKManager gives access to its protected static getWKVersion, which code outside
     * a subclass in this package could not call.
     */
    static class InnerWKManager extends WKManager {
        protected static String getWKVer() {
            return WKManager.getWKVersion();
        }
    }
}
