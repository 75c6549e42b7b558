package com.alibaba.wukong.auth;

/**
 * Bytes a uid has received and sent since the device started.
 */
public class TrafficReader {

    public static TrafficItem getUidTraffic(int uid) {
        TrafficItem item = new TrafficItem();
        item.setRx(Math.max(0, android.net.TrafficStats.getUidRxBytes(uid)));
        item.setTx(Math.max(0, android.net.TrafficStats.getUidTxBytes(uid)));
        return item;
    }
}
