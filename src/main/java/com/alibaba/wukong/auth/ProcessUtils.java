/*
 * Finds the current process's name by looking up this process's pid in the ActivityManager list of
 * running app processes.
 */
package com.alibaba.wukong.auth;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtils {
    public static String getProcessName(Context pContext) {
        // return the current process name

        if (pContext == null) {
            return null;
        }

        try {
            // The pid is matched against each entry in the list.
            int pid = android.os.Process.myPid();

            ActivityManager mActivityManager = null;
            mActivityManager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Returns null when the context is null, when the activity service is unavailable, or
            // when no entry matches the pid.
            if (mActivityManager == null) {
                return null;
            }

            // The first entry whose pid equals our own supplies the name.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            // if something went wrong, ignore the exception, return null
        }
        // Also reached when any exception is thrown during the lookup, because the catch block
        // swallows it.
        return null;
    }
}
