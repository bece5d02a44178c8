/*
 * Declares usage statistics and event queries over a time range; UsageStatsWrapper returns empty
 * lists when these are unavailable.
 */
package com.tm.system.api;

import android.app.usage.UsageStats;

import com.tm.usage.UsageEvent;

import java.util.List;

public interface UsageStatsSource {

    List<UsageStats> queryUsageStats (int interval, long beginTime, long endTime);

    List<UsageEvent> queryUsageEvents(long beginTime, long endTime);

}
