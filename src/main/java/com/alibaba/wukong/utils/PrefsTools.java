/*
 * Holds the SDK's one private SharedPreferences file; init must run before any value is read or
 * kept.
 */
package com.alibaba.wukong.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences.
 */
public class PrefsTools {

    private static final PrefsTools sInstance = new PrefsTools();

    private SharedPreferences mPrefs;

    public static PrefsTools getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Until init runs, mPrefs is null.
        mPrefs = context.getSharedPreferences("wk_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        // Before init, reads return the default and writes are silently dropped.
        return mPrefs == null ? defValue : mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        if (mPrefs != null) {
            mPrefs.edit().putString(key, value).apply();
        }
    }
}
