/*
 * Answers which Android permissions the app holds at runtime and which it declares in its
 * manifest, and caches the results in instance fields. Location, phone-state and call-log checks
 * ask the platform lazily. Wake lock, logs, usage stats, network usage and Bluetooth are filled in
 * only by initPermissionStates, which hasRequiredPermissions runs before it compares the required
 * list with runtime grants. Each instance builds the required list once, from the SDK level,
 * target SDK and manifest. appendState writes the flags and manifest entries as a brace-delimited
 * record, and the API 23 usage-stats workaround keeps its outcome in PrefsKeys.
 */
package com.tm.personalization;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.apps.AppInfos;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.consent.NetPerformBootstrap.Logger;
import com.tm.consent.NetPerformBootstrap.Logger.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker implements PermissionState {

	protected final String TAG = "NetPerform";

	/**
	 * The call-log, phone-state and three location flags are sticky caches: once a check stores
	 * true, the matching method returns it without asking the platform again, while a false value
	 * is checked again on the next call.
	 */
	private boolean callLogGranted = false;
	private boolean phoneStateGranted = false;
	/**
	 * Unlike the sticky flags, wake lock, logs, usage stats, network usage and Bluetooth are
	 * overwritten on every initPermissionStates run and stay false until it first runs.
	 */
	private boolean wakeLockGranted = false;
	private boolean logsGranted = false;
	private boolean backgroundLocationGranted = false;
	private boolean coarseLocationGranted = false;
	private boolean fineLocationGranted = false;
	/**
	 * Means PACKAGE_USAGE_STATS is declared in the manifest, not that it is granted; the app-op
	 * result is kept in usageStatsAccess.
	 */
	private boolean usageStatsGranted = false;
	private boolean networkUsageGranted = false;
	/**
	 * Result of the last successful app-op check in checkUsageStatsAccess; usageStatsGranted must
	 * also be true before hasUsageStats reports true.
	 */
	private boolean usageStatsAccess = false;
	private boolean bluetoothGranted = false;

	private final Context context;

	/**
	 * Built on the first getRequiredPermissions call and reused afterwards; null means not built
	 * yet.
	 */
	private List<String> requiredPermissions = null;

	public PermissionChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasCallLogPermission() {
		if (!callLogGranted) {
			callLogGranted = PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
		}
		return callLogGranted;
	}

	@Override
	public boolean hasPhoneStatePermission() {
		if (!phoneStateGranted) {
			phoneStateGranted = PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		}
		return phoneStateGranted;
	}

	@Override
	public boolean hasFullLocationPermission() {
		// Either fine or coarse location counts as foreground location. Background location is
		// also needed, but it counts as granted below Android Q, so on those devices any
		// foreground grant gives true.
		return (hasFineLocationPermission() || hasCoarseLocationPermission() )&& isBackgroundLocationGranted();
	}

	/**
	 * Below Q the flag is forced to true because there is no separate background grant to check;
	 * from Q on, a false flag is checked again on each call.
	 */
	private boolean isBackgroundLocationGranted() {
		if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.Q) {
			backgroundLocationGranted = true;
		} else if (!backgroundLocationGranted) {
			backgroundLocationGranted = PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return backgroundLocationGranted;
	}

	@Override
	public boolean hasForegroundLocationOnly() {
		// Complements hasFullLocationPermission: when foreground location is granted exactly one
		// of the two is true, and without it both are false.
		return (hasFineLocationPermission() || hasCoarseLocationPermission() ) && !isBackgroundLocationGranted();
	}

	@Override
	public boolean hasFineLocationPermission() {
		if (!fineLocationGranted) {
			fineLocationGranted = PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return fineLocationGranted;
	}

	@Override
	public boolean hasCoarseLocationPermission() {
		if (!coarseLocationGranted) {
			coarseLocationGranted = PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return coarseLocationGranted;
	}

	/**
	 * OPTIONAL
	 *
	 * @return true if the application has the wake lock permission
	 */
	public boolean hasWakeLockPermission() {
		// Reflects the last initPermissionStates run and is false before it has run.
		return wakeLockGranted;
	}

	@Override
	public boolean hasLogsPermission() {
		// Can only be true on API 16 and lower, the only versions where initPermissionStates
		// checks READ_LOGS.
		return logsGranted;
	}

	@Override
	public boolean hasUsageStats() {
		// True only when PACKAGE_USAGE_STATS is declared and the usage-stats app-op was allowed at
		// the last check.
		return usageStatsGranted && usageStatsAccess;
	}

	@Override
	public boolean hasUsageStatsPermission() {
		return usageStatsGranted;
	}

	@Override
	public boolean hasNetworkUsageStats() {
		// Needs the network-usage-history declaration plus the same usage-stats app-op access as
		// hasUsageStats.
		return networkUsageGranted && usageStatsAccess;
	}

	@Override
	public boolean hasNetworkUsagePermission() {
		return networkUsageGranted;
	}

	/**
	 * Holds the last hasRequiredPermissions result. Below API 23 it is computed once and then
	 * reused, including a false stored after an exception.
	 */
	private Boolean hasRequiredPermissionsCache = null;

	/**
	 * Returns true if all the required permissions are set and granted, false
	 * otherwise.
	 * <p/>
	 * The result is cached for API versions below 23. From API 23 on it is
	 * checked every time.
	 *
	 * @return true if all required permissions granted, false otherwise
	 */
	@Override
	public boolean hasRequiredPermissions() {
		try {
			// From API 23 the user can change runtime grants while the app runs, so the check
			// repeats on every call; older versions compute it only while nothing is cached.
			if (android.os.Build.VERSION.SDK_INT >= 23 || hasRequiredPermissionsCache == null) {
				// Init the different states
				hasCoarseLocationPermission();
				hasFineLocationPermission();
				isBackgroundLocationGranted();
				initPermissionStates();
				// The cache becomes true only when every entry of getRequiredPermissions is
				// granted at runtime.
				hasRequiredPermissionsCache = hasNoMissingPermissions();
			}
		} catch (Exception ex) {
			Monitor.logError(ex);
			// Any failure counts as permissions missing.
			hasRequiredPermissionsCache = false;
		}
		return hasRequiredPermissionsCache;
	}

	/**
	 * @return true if all required permissions granted, false otherwise
	 */
	private boolean hasNoMissingPermissions() {
		List<String> missing = getMissingPermissions();
		if(missing.size()>0){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return a list of required but missing permissions
	 */
	@Override
	public List<String> getMissingPermissions() {
		List<String> missingPermissions = new ArrayList<>();
		// Each required permission is checked for a runtime grant. If an exception stops the loop,
		// it is logged and the permissions collected so far are returned.
		try {
			for (String permission : getRequiredPermissions()) {
				int result = PermissionCompat.checkSelfPermission(context, permission);
				if (result != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}
		} catch (Exception ex) {
			Monitor.logError(ex);
		}
		return missingPermissions;
	}

	/**
	 * Init the different permission
	 */
	void initPermissionStates() {
		hasCallLogPermission();
		hasPhoneStatePermission();

		// Checked again on every run, unlike the sticky checks above.
		wakeLockGranted = PermissionCompat.checkSelfPermission(this.context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;

		// information available up to Android 4.1 API16
		if (android.os.Build.VERSION.SDK_INT <= 16) {
			try {
				logsGranted = PermissionCompat.checkSelfPermission(this.context, Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED;
			} catch (Exception e) {
				logsGranted = false;
			}
		}else{
			logsGranted = false;
		}

		// Introduced API23
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			try {
				// Only the manifest declaration is tested here. The app-op check for actual usage
				// access runs only when the permission is declared.
				usageStatsGranted = isPermissionInManifest(Manifest.permission.PACKAGE_USAGE_STATS);
				if( usageStatsGranted ){
					usageStatsAccess = checkUsageStatsAccess();
				}
			} catch (Exception e) {
				usageStatsGranted = false;
			}
		} else {
			usageStatsGranted = false;
			usageStatsAccess = false;
		}

		// Introduced API23, Fix API24
		if (android.os.Build.VERSION.SDK_INT >= 24 || canUseUsageStatsOnApi23(true)) {
			try {
				networkUsageGranted = isPermissionInManifest("android.permission.READ_NETWORK_USAGE_HISTORY");
			} catch (Exception e) {
				networkUsageGranted = false;
			}
		} else {
			networkUsageGranted = false;
		}

		// Feeds isBluetoothPermissionGranted, which returns false until this line has run.
		bluetoothGranted = PermissionCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns a list of the required permission for this app. Cached.
	 *
	 * @return a list of required permissions
	 */
	List<String> getRequiredPermissions() {
		// Built on the first call and reused by this instance afterwards.
		if (requiredPermissions == null) {
			Monitor.getPermissionModule();
			ArrayList<String> tempRequiredPermissions = new ArrayList<>();
			tempRequiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			tempRequiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			// Background location is required on Android Q itself, and on R or newer only when the
			// app targets below R. Examples: device 29 adds it; device 31 with target 30 does not;
			// device 31 with target 29 adds it.
			if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.Q){
				if(ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.R
						|| context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R	){
					tempRequiredPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				}
			}
			// Call log is required only when the manifest declares it, so an app that omits it is
			// not reported as missing it.
			if(isPermissionInManifest( Manifest.permission.READ_CALL_LOG )) {
				tempRequiredPermissions.add(Manifest.permission.READ_CALL_LOG);
			}
			tempRequiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
			tempRequiredPermissions.add(Manifest.permission.INTERNET);
			tempRequiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
			tempRequiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			tempRequiredPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);

			requiredPermissions = tempRequiredPermissions;
		}
		return requiredPermissions;
	}

	/**
	 * Returns a list of the optional permission for this app.
	 *
	 * @return a list of optional permissions
	 */
	List<String> getOptionalPermissions() {
		// Rebuilt on every call because it depends on the current PermissionModule flags.
		ArrayList<String> tempRequiredPermissions = new ArrayList<>();
		PermissionModule permissionModule = Monitor.getPermissionModule();
		tempRequiredPermissions.add(Manifest.permission.WAKE_LOCK);
		tempRequiredPermissions.add(Manifest.permission.READ_CALL_LOG);
		// GET_TASKS is listed only below API 21, and only when at least one of the app-related
		// data flags is enabled.
		if (android.os.Build.VERSION.SDK_INT < 21 && (permissionModule.isAppsBgTput()

				|| permissionModule.isAppsInstalled()

				|| permissionModule.isAppsUsage()

				|| permissionModule.isAppsMobileData()

				|| permissionModule.isAppsWifiData()
		)) {
			tempRequiredPermissions.add(Manifest.permission.GET_TASKS);
		}
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
			tempRequiredPermissions.add(Manifest.permission.PACKAGE_USAGE_STATS);
			tempRequiredPermissions.add("android.permission.READ_NETWORK_USAGE_HISTORY");
		}
		tempRequiredPermissions.add(Manifest.permission.BLUETOOTH);

		return tempRequiredPermissions;
	}

	@Override
	public void appendState(final StringBuilder sb) {
		// A null builder is ignored.
		if (sb == null) {
			return;
		}
		try {
			// Built in a separate builder so that a failure partway through appends nothing to sb.
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("permissions{");
			// Each entry has the form key{value}, and flags are written as 1 or 0.
			strBuilder.append("v{2}");
			strBuilder.append("hasRequiredPermissions{");
			// Written first because, on API 23 and up or on first use, this runs
			// initPermissionStates and refreshes the flags read by the entries after it.
			strBuilder.append(this.hasRequiredPermissions() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scPhoneState{");
			strBuilder.append(this.hasPhoneStatePermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scCallLog{");
			strBuilder.append(this.hasCallLogPermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scLogs{");
			strBuilder.append(this.hasLogsPermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scWakeLock{");
			strBuilder.append(this.hasWakeLockPermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scUsageStats{");
			strBuilder.append(this.hasUsageStats() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scReadNwUsage{");
			strBuilder.append(this.hasNetworkUsageStats() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scFineLocation{");
			strBuilder.append(this.hasFineLocationPermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scCoarseLocation{");
			strBuilder.append(this.hasCoarseLocationPermission() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scBackgroundLocation{");
			strBuilder.append(this.isBackgroundLocationGranted() ? 1 : 0);
			strBuilder.append("}");
			strBuilder.append("scBluetooth{");
			strBuilder.append(this.isBluetoothPermissionGranted() ? 1 : 0);
			strBuilder.append("}");
			// Declared permissions follow; mfL holds the total count, including entries that the
			// loop skips.
			final List<String> manifestPermissions = getManifestPermissions();
			strBuilder.append("mfL{");
			strBuilder.append(manifestPermissions.size());
			strBuilder.append("}");
			for (int i = 0; i < manifestPermissions.size(); i++) {
				String permission = manifestPermissions.get(i);
				// Only platform permissions are written, with the prefix stripped and braces
				// removed so they cannot break the nesting. The index keeps the manifest position,
				// so gaps can appear; for example, android.permission.INTERNET at index 3 becomes
				// mf3{INTERNET}.
				if (permission.startsWith("android.permission.")) {
					permission = permission.replace("android.permission.", "");
					permission = permission.replace("{", "");
					permission = permission.replace("}", "");
					strBuilder.append("mf");
					strBuilder.append(i);
					strBuilder.append("{");
					strBuilder.append(permission);
					strBuilder.append("}");
				}
			}
			strBuilder.append("}");
			sb.append(strBuilder);
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * @return true if all required permissions are available within the application manifest file
	 */
	@Override
	public boolean hasAllManifestPermissions() {
		// Gives false if any required permission is absent from the manifest or if any exception
		// occurs.
		try {
			final List<String> manifestPermissions = getManifestPermissions();
			List<String> required = getRequiredPermissions();

			for (int i = 0; i < required.size(); i++) {
				if (!manifestPermissions.contains(required.get(i))) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void logManifestPermissionCheck() {
		// Runs only in debuggable builds; other builds log nothing.
		if (!SystemStats.isDebuggable(context)) {
		    return;
        }
		boolean valid = true;
		try {
			final List<String> manifestPermissions = getManifestPermissions();
			List<String> checkPermissions = getRequiredPermissions();

			// Every missing required permission is logged before the result is decided, instead of
			// stopping at the first one.
			for (int i = 0; i < checkPermissions.size(); i++) {
				if (!manifestPermissions.contains(checkPermissions.get(i))) {
					valid = false;
					Logger.log(LogCategory.PERMISSIONS, "Manifest permission check failed, permission " + checkPermissions.get(i) + " is not registered in the application manifest file.");
				}
			}

			// Missing optional permissions are only reported and do not change valid.
			checkPermissions = getOptionalPermissions();

			for (int i = 0; i < checkPermissions.size(); i++) {
				if (!manifestPermissions.contains(checkPermissions.get(i))) {
					if (checkPermissions.get(i).equals(Manifest.permission.WAKE_LOCK)) {
						Logger.log(LogCategory.PERMISSIONS, "Manifest permission check information: Permission " + checkPermissions.get(i) + " is required if you use the speed test feature.");
					} else {
						Logger.log(LogCategory.PERMISSIONS, "Manifest permission check information: Permission " + checkPermissions.get(i) + " may enable further measurements on some Android versions.");
					}
				}
			}
		} catch (Exception e) {
			Monitor.logError(e);
			valid = false;
		}

		if (valid) {
			Logger.log(LogCategory.PERMISSIONS, "Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
		} else {
			Logger.log(LogCategory.PERMISSIONS, "Manifest permission check failed.");
		}
	}

	private List<String> getManifestPermissions() {
		final String pkgname = context.getPackageName();
		// Returns the permissions the package requests in its manifest, whatever their runtime
		// grant state.
		return ServiceRegistry.getPackageApi().getPackageInfo(pkgname, PackageManager.GET_PERMISSIONS).getRequestedPermissions();
	}

	/**
	 * A failure while reading package info is logged and treated as not declared.
	 */
	private boolean isPermissionInManifest(String requestedPermission){
		try {
			final String pkgname = context.getPackageName();
			List<String> requestedPermissions = ServiceRegistry.getPackageApi().getPackageInfo(pkgname, PackageManager.GET_PERMISSIONS).getRequestedPermissions();
			for (String permission : requestedPermissions) {
				if (permission.equals(requestedPermission)) {
					return true;
				}
			}
		} catch (Exception ex) {
			Monitor.logError(ex);
		}
		return false;
	}


	@Override
	public boolean checkUsageStatsAccess() {
		try {
			// Below API 23 access is reported as false without a check.
			if (android.os.Build.VERSION.SDK_INT < 23) {
				return false;
			}
			final AppInfos.AppEntry appInfo = ServiceRegistry.getPackageApi().getApplicationInfo(context.getPackageName(), 0);
			// The op is checked for this app's own uid and package, and only MODE_ALLOWED counts,
			// so any other mode gives false.
			final int checkResult = ServiceRegistry.getAppOpsApi().checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.getUid(), appInfo.getPackageName());
			// Also refreshes the field that hasUsageStats and hasNetworkUsageStats read.
			usageStatsAccess = checkResult == AppOpsManager.MODE_ALLOWED;
			return usageStatsAccess;
		} catch (Exception ex) {
			// On failure false is returned and the stored usageStatsAccess stays unchanged.
			return false;
		}
	}

	/**
	 * On API 23, stores the usage access preference as true if none is stored yet.
	 */
	@Override
	public void resetUsageStatsCache() {
	    if (ServiceRegistry.getSdkVersion() == 23 && PrefsKeys.getUsageAccessRequired()==null ){
	        PrefsKeys.setUsageAccessRequired(true);
        }
	}

	/**
	 * Usage stats without usage history permission workaround for API23
	 *
	 * Uses the stored preference if there is one. Otherwise, if refreshCache is set, checks whether
	 * traffic of any app other than this one can be read; if so, false is stored and returned, else
	 * true is stored (when app metadata is available) and returned.
	 *
	 * @return kept preference for API23 and valid data
	 */
	@Override
	public boolean canUseUsageStatsOnApi23(boolean refreshCache) {
		// For all other versions this workaround is not needed
		if (ServiceRegistry.getSdkVersion() != 23){
			return false;
		}

		// Once a preference is stored, it answers every later call, whatever refreshCache says.
		final Boolean requiredPreference = PrefsKeys.getUsageAccessRequired();
		if (requiredPreference != null) {
			return requiredPreference;
		}

		// If no preference available verify source and initialize preference
		if(refreshCache) {
			try {
				List<AppInfos.PackageEntry> metaData = Monitor.getInstance().getPackageEntries();
				final int ourUid = SystemStats.getAppUid();
				// Without this app's own uid the scan cannot skip it, so the method stops and
				// stores nothing.
				if(ourUid == -1){
					return false;
				}
				// If metadata is not loaded, then return default value.
				if (metaData.isEmpty()) {
					// Nothing is stored here, so a later call with refreshCache repeats the scan.
					return true;
				}

				// If traffic of any other app can be read, store false.
				final long startTime = SystemStats.getCurrentTimeMillis();
				for (AppInfos.PackageEntry metaPkgInfo : metaData) {
					if (metaPkgInfo.getUid() == ourUid) {
						continue;
					}
					// Received plus sent bytes above zero for any other app at startTime
					// means per-uid traffic is readable. False is then stored, and the scan never
					// runs again.
					long rcv = TrafficStatsReader.getRxBytes(metaPkgInfo.getUid(), startTime);
					long tx = TrafficStatsReader.getTxBytes(metaPkgInfo.getUid(), startTime);
					if (rcv + tx > 0) {
						PrefsKeys.setUsageAccessRequired(false);
						return false;
					}
				}
				// We have now tried to read for every app data, do not try again -> update preferences.
				PrefsKeys.setUsageAccessRequired(true);
			} catch (Exception e) {
				Monitor.logError(e);
			}
			// An exception is logged and also ends here with true; a preference is stored only if
			// the scan reached a setUsageAccessRequired call.
			return true;
		}else{
			// With no stored preference and no refresh requested, the workaround is reported as
			// unusable.
			return false;
		}
	}

	@Override
	public boolean isBluetoothPermissionGranted() {
		// Set only by initPermissionStates, so it is false until that has run.
		return bluetoothGranted;
	}
}
