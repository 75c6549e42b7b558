/*
 * Tracks one uid's traffic by network type. On each access change, finish or reset, it samples the
 * uid's counters through TrafficReader and passes the sample to TrafficStats as Wi-Fi or mobile,
 * according to the access string stored so far. setUid should be called first, since uid starts at
 * 0.
 */
package com.alibaba.wukong.auth;

import android.content.Context;

public class NetworkTrafficTracker implements NetworkAccessListener {

    private TrafficStats traffic = new TrafficStats();
    private String access = "";
    private int uid = 0;

    public void setUid(final int aUid) {
        uid = aUid;
    }

    public void finish() {
        TrafficItem item = TrafficReader.getUidTraffic(uid);
        recordTraffic(false, access, item);
    }

    public void reset() {
        traffic.clear();
        TrafficItem item = TrafficReader.getUidTraffic(uid);
        recordTraffic(false, access, item);
    }

    /**
     * The sample is filed under the previous access, so traffic lands under the network it was
     * used on; on the first change, when there is no previous access, the new access is used
     * instead.
     */
    @Override
    public void onAccessChanged(Context context, String newAccess, String newSubAccess) {
        TrafficItem item = TrafficReader.getUidTraffic(uid);
        if (item != null) {
            if (!StringUtil.isEmpty(access)) {
                recordTraffic(false, access, item);
            } else {
                recordTraffic(false, newAccess, item);
            }
        }

        access = newAccess;
    }

    private void recordTraffic(
            final boolean isPageFinish,
            final String pageAccess,
            final TrafficItem pTrafficItem) {

        if (pTrafficItem != null && !StringUtil.isEmpty(pageAccess)) {
            // Only the exact string "Wi-Fi" counts as Wi-Fi; any other non-empty access is
            // recorded as mobile.
            if (pageAccess.equals("Wi-Fi")) {
                if (!isPageFinish) {
                    traffic.recordWifi(pTrafficItem);
                }
            } else {
                if (!isPageFinish) {
                    traffic.recordMobile(pTrafficItem);
                }
            }
        }
    }

    public long getMobileTotal() {
        return traffic.getMobileTotal();
    }

    public long getWifiTotal() {
        return traffic.getWifiTotal();
    }

    public long getMobileRx() {
        return traffic.getMobileRx();
    }

    public long getMobileTx() {
        return traffic.getMobileTx();
    }

    public long getWifiRx() {
        return traffic.getWifiRx();
    }

    public long getWifiTx() {
        return traffic.getWifiTx();
    }
}
