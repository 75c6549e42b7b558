package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key/value store of the tracking runtime in the app's preferences (one per directory and
 * name). Writes show at once and are saved by commit.
 */
public class ConfigStore {

    private final SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public ConfigStore(Context context, String dir, String name, boolean external, boolean shared) {
        mPrefs = context.getSharedPreferences((dir + "_" + name).replace('/', '_').replace('.', '_'), Context.MODE_PRIVATE);
    }

    private synchronized SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }
        return mEditor;
    }

    /** Null when the key is absent. */
    public synchronized String getString(String key) {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
        return mPrefs.getString(key, null);
    }

    /** 0 when the key is absent or holds no number. */
    public int getInt(String key) {
        try {
            String value = getString(key);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public void remove(String key) {
        editor().remove(key);
    }

    public synchronized void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
