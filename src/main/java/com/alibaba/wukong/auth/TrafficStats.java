/*
 * Keeps mobile and Wi-Fi traffic from successive counter samples. Both record methods share one
 * last sample, so each new sample is compared with the previous one whichever network it came
 * under. clear zeroes both items and drops the last sample. All access is synchronized on the
 * instance.
 */
package com.alibaba.wukong.auth;

public class TrafficStats {

    private TrafficItem mobileTraffic = null;
    private TrafficItem wifiTraffic = null;
    private TrafficItem lastItem = null;

    public TrafficStats() {
        mobileTraffic = new TrafficItem();
        wifiTraffic = new TrafficItem();
    }

    public synchronized long getMobileTotal() {
        return mobileTraffic != null ? mobileTraffic.getTotal() : 0;
    }

    public synchronized long getWifiTotal() {
        return wifiTraffic != null ? wifiTraffic.getTotal() : 0;
    }

    public synchronized long getMobileRx() {
        return mobileTraffic != null ? mobileTraffic.getRx() : 0;
    }

    public synchronized long getMobileTx() {
        return mobileTraffic != null ? mobileTraffic.getTx() : 0;
    }

    public synchronized long getWifiRx() {
        return wifiTraffic != null ? wifiTraffic.getRx() : 0;
    }

    public synchronized long getWifiTx() {
        return wifiTraffic != null ? wifiTraffic.getTx() : 0;
    }

    /**
     * Sets the mobile item to the difference from the previous sample, not a running sum: with a
     * last sample of rx 100 and tx 40 and a new one of rx 150 and tx 70, it stores rx 50 and tx
     * 30. If either difference is 0 or less, the item keeps its old values. The first sample after
     * construction or clear only becomes the reference.
     */
    public void recordMobile(TrafficItem pTrafficItem) {
        synchronized (this) {
            if (pTrafficItem != null) {
                if (lastItem != null) {
                    long tmpRx = pTrafficItem.getRx() - lastItem.getRx();
                    long tmpTx = pTrafficItem.getTx() - lastItem.getTx();
                    if (tmpTx > 0 && tmpRx > 0) {
                        mobileTraffic.setRx(tmpRx);
                        mobileTraffic.setTx(tmpTx);
                    }
                }

                lastItem = pTrafficItem;
            }
        }
    }

    /**
     * Follows the same rule as recordMobile, but writes to the Wi-Fi item and updates the shared
     * last sample.
     */
    public void recordWifi(TrafficItem pTrafficItem) {
        synchronized (this) {
            if (pTrafficItem != null) {
                if (lastItem != null) {
                    long tmpRx = pTrafficItem.getRx() - lastItem.getRx();
                    long tmpTx = pTrafficItem.getTx() - lastItem.getTx();
                    if (tmpTx > 0 && tmpRx > 0) {
                        wifiTraffic.setRx(tmpRx);
                        wifiTraffic.setTx(tmpTx);
                    }
                }

                lastItem = pTrafficItem;
            }
        }
    }

    public void clear() {
        synchronized (this) {
            if (mobileTraffic != null) {
                mobileTraffic.setRx(0);
                mobileTraffic.setTx(0);
            }

            if (wifiTraffic != null) {
                wifiTraffic.setRx(0);
                wifiTraffic.setTx(0);
            }

            lastItem = null;
        }
    }

}
