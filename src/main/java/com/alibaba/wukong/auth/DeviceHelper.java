/*
 * Static lookups of the platform SDK level and of whether this app's process is in the foreground.
 */
package com.alibaba.wukong.auth;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Device and process facts.
 */
public class DeviceHelper {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** True when this app's process is no longer in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // The first entry matching this pid or a process named after the package decides;
                // any importance other than foreground counts as background.
                if (p.pid == Process.myPid() || context.getPackageName().equals(p.processName)) {
                    return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // No process list or no match is treated as foreground.
        return false;
    }
}
