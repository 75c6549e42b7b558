package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Makes the runtime's parts that read the device.
 */
public class SdkFactory {

    /**
     * The device's facts: its Android id (not the SDK's device id, whose store is not ready when
     * statistics start), the app's version and install time, the build's serial, and the current
     * network access. Ids the app may not read stay "-".
     */
    public static DeviceInfo createDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        String version = "-";
        String binTime = "-";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName == null ? "-" : pi.versionName;
            binTime = Long.toString(pi.firstInstallTime);
        } catch (Exception e) {
            Logger.log(2, "SdkFactory", "no package info");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        info.setIds("-", "-", androidId == null ? "-" : androidId, binTime, Build.SERIAL, version);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            info.setAccess(active.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : active.getTypeName());
            info.setSubAccess(active.getSubtypeName());
        }
        return info;
    }
}
