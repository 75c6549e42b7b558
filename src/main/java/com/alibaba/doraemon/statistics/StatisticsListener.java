package com.alibaba.doraemon.statistics;

import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;

/**
 * Told of each finished offline duration event and of each account the statistics switch to.
 */
public interface StatisticsListener {

    void onDurationEvent(DurationEvent event);

    void onUserChanged(String account);
}
