/*
 * Holds one cloud setting: module, key, value, effect scope and server version. fromModel builds
 * it from the server model; toJson and fromJson give the JSON form that CloudSettingPref stores
 * per module and key, where the version decides which copy is newer.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A setting with the version the server gave it.
 */
public class CloudSettingImpl implements CloudSetting {

    String mModule;
    String mKey;
    String mValue;
    EffectScopeType mScope;
    long mVersion;

    public static CloudSettingImpl fromModel(CloudSettingModel model) {
        CloudSettingImpl setting = new CloudSettingImpl();
        setting.mModule = model.moduleName;
        setting.mKey = model.key;
        setting.mValue = model.settingValue;
        // A missing or unknown scope number becomes UNKNOWN.
        setting.mScope = EffectScopeType.fromValue(model.effectScope);
        setting.mVersion = Utils.longValue(model.version);
        return setting;
    }

    @Override
    public String getModuleName() {
        return mModule;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    String toJson() {
        try {
            // Short keys m, k, v, s and ver, which fromJson reads back; mScope must be set, as
            // toValue is called on it, and a null value leaves v out, so optString gives null for
            // it.
            return new JSONObject().put("m", mModule).put("k", mKey).put("v", mValue)
                    .put("s", mScope.toValue()).put("ver", mVersion).toString();
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    static CloudSettingImpl fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            CloudSettingImpl setting = new CloudSettingImpl();
            setting.mModule = o.getString("m");
            setting.mKey = o.getString("k");
            setting.mValue = o.optString("v", null);
            setting.mScope = EffectScopeType.fromValue(o.getInt("s"));
            setting.mVersion = o.getLong("ver");
            return setting;
        } catch (JSONException e) {
            // Malformed or incomplete JSON gives null, which CloudSettingPref treats as no stored
            // setting, so the next store overwrites it.
            return null;
        }
    }
}
