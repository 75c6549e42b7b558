/*
 * Static throttling helpers for auth tracing: a cloud-setting VIP check, a once-per-day flag per
 * user and key kept in prefs, an in-memory counter that fires on every third hit, and a trace
 * upload. Counters live in a static map and start over when the process restarts, while day flags
 * persist through PrefsTools.
 */
package com.alibaba.wukong.auth;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.alibaba.wukong.utils.PrefsTools;
import com.alibaba.wukong.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AuthThrottle {

    /**
     * Day flags compare formatted calendar dates, so a flag set today stops matching after local
     * midnight.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static Map<String, SparseIntArray> moduleCounters = new HashMap<String, SparseIntArray>();

    public static boolean isVip() {
        boolean isVip = false;

        final CloudSetting setting = CloudSettingPref.getInstance().queryCloudSetting("wk_phone",
                "vip_user");
        if (setting != null) {
            String value = setting.getValue();
            // Any positive value marks the user as VIP; a missing setting or a value of 0 or less
            // gives false.
            int vipUser = Utils.toInt(value);
            if (vipUser > 0) {
                isVip = true;
            }
        }
        return isVip;
    }

    public static boolean isTriggeredToday(String key) {
        // The pref key includes the current open id, so flags are kept apart for each user.
        String keyToday = AuthService.getInstance().getOpenId() + 58 + key;
        String curDayStr = dateFormat.format(new Date());
        String keyDay = PrefsTools.getInstance().getString(keyToday, "");
        boolean shouldTrigger = false;
        // True only when the stored date equals today's; the empty default means the key was never
        // marked, which gives false.
        if (!TextUtils.isEmpty(keyDay) && keyDay.equals(curDayStr)) {
            shouldTrigger = true;
        }
        return shouldTrigger;
    }

    public static boolean incrementAndCheck(String key, int subType) {
        SparseIntArray sparseIntArray = moduleCounters.get(key);
        if (sparseIntArray == null) {
            sparseIntArray = new SparseIntArray();
            moduleCounters.put(key, sparseIntArray);
        }

        // SparseIntArray.get returns 0 for an absent subType. Calls 1 and 2 return false, and call
        // 3 returns true and stores 0, so the cycle restarts.
        int count = sparseIntArray.get(subType);
        count += 1;

        boolean trigger = false;
        if (count >= 3) {
            trigger = true;
            count = 0;
        }
        sparseIntArray.put(subType, count);
        return trigger;
    }

    public static void markTriggeredToday(String key) {
        String keyToday = AuthService.getInstance().getOpenId() + 58 + key;
        String curDayStr = dateFormat.format(new Date());
        PrefsTools.getInstance().setString(keyToday, curDayStr);
    }

    public static void uploadTrace(String traceLog) {
        long current = System.currentTimeMillis();
        // The upload window runs one hour, 3,600,000 ms, from now.
        long later = current + 60 * 60 * 1000;

        TraceUtils.upload(current, later, 0, AuthService.getInstance().getOpenId() + "", traceLog);
        // The same log is uploaded a second time under id "0", as well as under the current user's
        // id.
        TraceUtils.upload(current, later, 0, "0", traceLog);
    }

}
