package com.tm.ims;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;

import com.tm.monitoring.Monitor;
import com.tm.system.api.StorageSource;

import java.util.UUID;

/**
 * Adapter over StorageStatsManager, which exists from SDK 26; below that, or when the query
 * fails, there are no stats.
 */
public class StorageStatsAccess implements StorageSource {

	private Context context;
	private StorageStatsManager storageStatsManager;

	StorageStatsAccess(Context context) {
		this.context = context;
	}

	@TargetApi(26)
	private StorageStatsManager getStorageStatsManager() {
		// Below SDK 26 no lookup is made, the manager stays null and every query answers null.
		if (storageStatsManager == null && ServiceRegistry.getSdkVersion() >= 26) {
			this.storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
		}
		return storageStatsManager;
	}

	@TargetApi(26)
	@Override
	public StorageStats queryStorageStats(UUID id, int uid) {
		if (getStorageStatsManager() == null) {
			return null;
		}
		try {
			// Any failure of the query is logged and answered with null, the same as a missing
			// manager.
			return storageStatsManager.queryStatsForUid(id, uid);
		} catch (Exception e) {
			Monitor.logError(e);
			return null;
		}
	}
}
