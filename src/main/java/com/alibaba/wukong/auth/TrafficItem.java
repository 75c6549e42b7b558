/*
 * Holds one pair of rx and tx counts, both starting at zero; the total is their sum.
 */
package com.alibaba.wukong.auth;

public class TrafficItem {

    private long tx = 0;
    private long rx = 0;

    public long getTx() {
        return this.tx;
    }

    public void setTx(long aTX) {
        this.tx = aTX;
    }

    public long getRx() {
        return this.rx;
    }

    public void setRx(long aRX) {
        this.rx = aRX;
    }

    public long getTotal() {
        return rx + tx;
    }
}
