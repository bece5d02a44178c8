/*
 * Reads usage statistics and events from a lazily fetched UsageStatsManager, and only on SDK 21 or
 * later. On older SDKs, or without the service, each query returns an empty list rather than null.
 */
package com.tm.ims;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.tm.system.api.UsageStatsSource;
import com.tm.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

public class UsageStatsWrapper implements UsageStatsSource {

	private Context context;
	private UsageStatsManager usageStatsManager;

	UsageStatsWrapper(Context context) {
		this.context = context;
	}

	@TargetApi(21)
	private UsageStatsManager getUsageStatsManager() {
		// Below SDK 21 the field stays null, so every query falls through to its empty result.
		if (usageStatsManager == null && (ServiceRegistry.getSdkVersion() >= 21)) {
			usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		}
		return usageStatsManager;
	}

	@TargetApi(21)
	@Override
	public List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime) {
		return (getUsageStatsManager() != null)
				? usageStatsManager.queryUsageStats(intervalType, beginTime, endTime)
				: new ArrayList<>();
	}

	@TargetApi(21)
	@Override
	public List<UsageEvent> queryUsageEvents(long beginTime, long endTime) {
		List<UsageEvent> result = new ArrayList<>();

		if (getUsageStatsManager() != null) {
			UsageEvents events = usageStatsManager.queryEvents(beginTime, endTime);
			if (events != null) {
				while (events.hasNextEvent()) {
					// A fresh Event is allocated on each pass and converted by
					// UsageEvent.fromEvent; an event that getNextEvent fails to fill is skipped.
					UsageEvents.Event usageEvent = new UsageEvents.Event();
					if (events.getNextEvent(usageEvent)) {
						result.add(UsageEvent.fromEvent(usageEvent));
					}
				}
			}
		}

		return result;
	}

}
