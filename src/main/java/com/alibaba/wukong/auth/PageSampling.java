/*
 * Holds one page's sampling threshold. A seed below it is sampled, so 0 samples nothing and 10000
 * samples every seed SamplingManager can draw.
 */
package com.alibaba.wukong.auth;

class PageSampling {
    @SuppressWarnings("unused")
    private String page;
    private int sampling = 0;

    public PageSampling(String name) {
        page = name;
    }

    public boolean isSampled(int randomSeed) {
        return (randomSeed < sampling);
    }

    public void setSampling(int value) {
        sampling = value;
    }
}
