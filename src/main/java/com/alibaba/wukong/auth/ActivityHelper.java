package com.alibaba.wukong.auth;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * The activity on top of the device's task stack.
 */
public class ActivityHelper {

    /** Null when it can not be told. */
    @SuppressWarnings("deprecation")
    public static ComponentName getTopActivity(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity;
        } catch (Exception e) {
            return null;
        }
    }
}
