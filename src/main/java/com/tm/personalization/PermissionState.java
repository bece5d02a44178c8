package com.tm.personalization;

import java.util.List;

/**
 * Permission queries of the SDK: runtime grants, manifest declarations and usage stats access.
 */
public interface PermissionState {
	boolean hasCallLogPermission();
	boolean hasPhoneStatePermission();
	boolean hasFullLocationPermission();
	boolean hasForegroundLocationOnly();
	boolean hasFineLocationPermission();
	boolean hasCoarseLocationPermission();
	boolean hasLogsPermission();
	boolean hasUsageStats();
	boolean hasUsageStatsPermission();
	boolean hasNetworkUsageStats();
	boolean hasNetworkUsagePermission();
	boolean hasRequiredPermissions();
	List<String> getMissingPermissions();
	void appendState(StringBuilder sb);
	boolean hasAllManifestPermissions();
	void logManifestPermissionCheck();
	boolean checkUsageStatsAccess();
	void resetUsageStatsCache();
	boolean canUseUsageStatsOnApi23(boolean refreshCache);
	boolean isBluetoothPermissionGranted();
}
