package com.alibaba.wukong.settings;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.utils.PrefsTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's settings on the device, each with its server version, and the user's
 * settings version. A merge keeps the newer version of a setting and tells the listeners what
 * changed.
 */
public class CloudSettingPref {

    private static final CloudSettingPref sInstance = new CloudSettingPref();

    public static CloudSettingPref getInstance() {
        return sInstance;
    }

    public long getVersion() {
        return Long.parseLong(PrefsTools.getInstance().getString(prefix() + "ver", "0"));
    }

    /** Moves the version forward; an older version leaves it as it is. */
    public synchronized void updateVersion(long version) {
        if (version > getVersion()) {
            PrefsTools.getInstance().setString(prefix() + "ver", Long.toString(version));
        }
    }

    public CloudSetting queryCloudSetting(String module, String key) {
        return query(module, key);
    }

    /** The stored settings among the module/key pairs, in their order. */
    public List<CloudSetting> querySettings(String[] modules, String[] keys) {
        List<CloudSetting> list = new ArrayList<CloudSetting>();
        for (int i = 0; i < modules.length; i++) {
            CloudSetting setting = query(modules[i], keys[i]);
            if (setting != null) {
                list.add(setting);
            }
        }
        return list;
    }

    /** Stores the setting if it is newer than the stored one; true when it was. */
    public boolean merge(CloudSettingImpl setting) {
        if (store(setting)) {
            CloudSettingEventPoster.getInstance().onChanged(setting);
            return true;
        }
        return false;
    }

    /** Merges each setting; true when any was newer. Listeners hear the changed ones together. */
    public boolean bulkMerge(List<CloudSetting> settings) {
        ArrayList<CloudSetting> changed = new ArrayList<CloudSetting>();
        for (CloudSetting setting : settings) {
            if (store((CloudSettingImpl) setting)) {
                changed.add(setting);
            }
        }
        CloudSettingEventPoster.getInstance().onChanged(changed);
        return !changed.isEmpty();
    }

    private synchronized boolean store(CloudSettingImpl setting) {
        if (setting == null || setting.mModule == null || setting.mKey == null) {
            return false;
        }
        CloudSettingImpl stored = query(setting.mModule, setting.mKey);
        if (stored != null && stored.mVersion >= setting.mVersion) {
            return false;
        }
        PrefsTools.getInstance().setString(prefix() + setting.mModule + "/" + setting.mKey, setting.toJson());
        return true;
    }

    private CloudSettingImpl query(String module, String key) {
        String json = PrefsTools.getInstance().getString(prefix() + module + "/" + key, null);
        return json == null ? null : CloudSettingImpl.fromJson(json);
    }

    private static String prefix() {
        return "cs_" + AuthService.getInstance().getOpenId() + "_";
    }
}
