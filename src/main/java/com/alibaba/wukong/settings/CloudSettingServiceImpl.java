/*
 * Reads and writes per-user cloud settings keyed by module and key. Writes build a model from the
 * latest auth info, send it through CloudSettingRpc in a ThreadTask and, on success, merge the
 * returned setting into CloudSettingPref, bumping the stored version only when the merge returns
 * true. Reads never touch the network; they query CloudSettingPref on the executor. Module names
 * starting with wk_ are reserved for the built-in LOCALE and XPN settings, which callers can write
 * only through updateWKSetting, with fixed module and key names.
 */
package com.alibaba.wukong.settings;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.base.ThreadTask;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;

import java.util.List;

public class CloudSettingServiceImpl implements CloudSettingService {

    // module keys for the common settings
    private static final String CLOUD_KEY_LOCALE = "lang";
    private static final String CLOUD_KEY_XPN = "switch";

    // module for the common settings
    static final String CLOUD_MODULE_LOCALE = "wk_locale";
    private static final String CLOUD_MODULE_XPN = "wk_xpn";

    public static CloudSettingServiceImpl getInstance() {
        return InstanceHandler.sInstance;
    }

    @Override
    public void updateString(String module, String key, String value, CloudSetting.EffectScopeType effectScope, Callback<CloudSetting> callback) {
        // The wk_ prefix test ignores case: "WK_Locale" lowercases to "wk_locale" and is rejected,
        // keeping the built-in modules out of reach of this call.
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || effectScope == null || module.toLowerCase().startsWith("wk_"))
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
        else
            updateSetting(module, key, value, effectScope, callback);
    }

    private void updateSetting(final String module, final String key, final String value, final CloudSetting.EffectScopeType effectScope, final Callback<CloudSetting> callback) {
        new ThreadTask<Void, CloudSettingImpl>(callback, true, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<CloudSettingImpl> rpcHandler) {
                // No model means nobody is signed in: that is reported, and no RPC is sent.
                CloudSettingModel model = createModel(module, key, value, effectScope);
                if (model == null) {
                    rpcHandler.onException(WKConstants.ERR_NOT_LOGIN, WKConstants.ERR_NOT_LOGIN_REASON);
                    return;
                }
                CloudSettingRpc.getInstance().updateCloudSetting(model, rpcHandler);
            }

            @Override
            public RPCResult onAfterRpc(RPCResult rpcResult) {
                // The version comes from the returned setting's own mVersion and is stored only
                // when merge returns true; a failed RPC leaves the local store untouched and the
                // result goes on to the caller.
                if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                    if (CloudSettingPref.getInstance().merge(rpcResult.mRpcResult))
                        CloudSettingPref.getInstance().updateVersion(rpcResult.mRpcResult.mVersion);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void getString(String module, String key, Callback<String> callback) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key))
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
        else
            getSetting(module, key, callback);
    }

    @Override
    public void getSettings(final String[] modules, final String[] keys, final Callback<List<CloudSetting>> callback) {
        // modules and keys are parallel arrays, the i-th module pairing with the i-th key, so
        // {"a","b"} with {"x"} is rejected; equal-length arrays, even empty ones, go to
        // querySettings.
        if (modules == null || keys == null || modules.length != keys.length) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
        } else {
            new ThreadTask<Void, List<CloudSetting>>(callback, false, WKManager.getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<CloudSetting>> rpcHandler) {
                    final List<CloudSetting> list = CloudSettingPref.getInstance().querySettings(modules, keys);
                    rpcHandler.onSuccess(list);
                }
            }.start();
        }
    }

    private void getSetting(final String module, final String key, final Callback<String> callback) {
        new ThreadTask<Void, String>(callback, false, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<String> rpcHandler) {
                final CloudSetting object = CloudSettingPref.getInstance().queryCloudSetting(module, key);
                // A missing setting succeeds with null rather than failing, so callers must read
                // null as not set.
                if (object != null) {
                    rpcHandler.onSuccess(object.getValue());
                } else {
                    rpcHandler.onSuccess(null);
                }
            }
        }.start();
    }

    @Override
    public void updateWKSetting(CloudSettingService.WKSettingType settingType, String value, Callback<Void> callback) {
        switch (settingType) {
            case LOCALE:
                // Unlike updateString, the value is not checked here; locale is written with
                // SERVER scope, XPN with ALL.
                updateSetting(CLOUD_MODULE_LOCALE, CLOUD_KEY_LOCALE, value, CloudSetting.EffectScopeType.SERVER, wrapCallback(callback));
                break;
            case XPN:
                // XPN stores only "0" or "1": exactly "0" stays "0", and any other value,
                // including null or "false", becomes "1".
                updateSetting(CLOUD_MODULE_XPN, CLOUD_KEY_XPN, "0".equals(value) ? "0" : "1", CloudSetting.EffectScopeType.ALL, wrapCallback(callback));
                break;
            default:
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
                break;
        }
    }

    @Override
    public void getWKSetting(CloudSettingService.WKSettingType settingType, Callback<String> callback) {
        switch (settingType) {
            case LOCALE:
                getSetting(CLOUD_MODULE_LOCALE, CLOUD_KEY_LOCALE, callback);
                break;
            case XPN:
                getSetting(CLOUD_MODULE_XPN, CLOUD_KEY_XPN, callback);
                break;
            default:
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
                break;
        }
    }

    /**
     * Adapts a Void callback to the CloudSetting-typed task callback by dropping the setting on
     * success; a null callback stays null.
     */
    private Callback<CloudSetting> wrapCallback(final Callback<Void> callback) {
        return callback == null ? null : new Callback<CloudSetting>() {
            @Override
            public void onSuccess(CloudSetting data) {
                callback.onSuccess(null);
            }
            @Override
            public void onException(String code, String reason) {
                callback.onException(code, reason);
            }
            @Override
            public void onProgress(CloudSetting data, int progress) {
            }
        };
    }

    @Override
    public void addCloudSettingListener(CloudSettingListener listener) {
        // Null listeners are ignored by the poster, which takes its lock for each change.
        CloudSettingEventPoster.getInstance().registerListener(listener);
    }

    @Override
    public void removeCloudSettingListener(CloudSettingListener listener) {
        CloudSettingEventPoster.getInstance().unregisterListener(listener);
    }

    private CloudSettingModel createModel(String module, String key, String value, CloudSetting.EffectScopeType effectScope) {
        final AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        // Returns null when there is no auth info; updateSetting then reports not-logged-in.
        if (authInfo == null) {
            return null;
        }
        final CloudSettingModel model = new CloudSettingModel();
        model.domainId = authInfo.getDomain();
        model.openId = authInfo.getOpenId();
        model.moduleName = module;
        model.key = key;
        model.settingValue = value;
        // A null scope is sent as UNKNOWN; updateString rejects null scopes and the built-in paths
        // pass fixed scopes.
        model.effectScope = effectScope == null ? CloudSetting.EffectScopeType.UNKNOWN.toValue() : effectScope.toValue();
        return model;
    }

    static class InstanceHandler {
        public static CloudSettingServiceImpl sInstance = new CloudSettingServiceImpl();

        private InstanceHandler() {
        }
    }
}
