/*
 * Queries NetworkStatsManager on SDK 23 and later for the NetworkStatsSource interface, returning
 * null when the manager is unavailable. queryDeviceStats forwards to querySummary and
 * querySummaryStats forwards to queryDetails, and both pass the subscriber id through nullIfEmpty
 * first.
 */
package com.tm.ims;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.tm.system.api.NetworkStatsSource;

public class NetworkStatsWrapper implements NetworkStatsSource {

	private Context context;
	private NetworkStatsManager networkStatsManager;

	NetworkStatsWrapper(Context context) {
		this.context = context;
	}

	private NetworkStatsManager getNetworkStatsManager() {
		// Below SDK 23 the manager stays null, so both queries return null.
		if (networkStatsManager == null && ServiceRegistry.getSdkVersion() >= 23) {
			networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
		}
		return networkStatsManager;
	}

	@SuppressLint("MissingPermission")
	@Override
	@RequiresPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
	@TargetApi(Build.VERSION_CODES.M)
	public NetworkStats queryDeviceStats(int networkType, String subscriberId, long startTime, long endTime)
			throws RemoteException, SecurityException {
		// Any RemoteException or SecurityException from the manager propagates to the caller.
		return (getNetworkStatsManager() != null)
				? networkStatsManager.querySummary(networkType, nullIfEmpty(subscriberId), startTime, endTime) : null;
	}

	@SuppressLint("MissingPermission")
	@Override
	@RequiresPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
	@TargetApi(Build.VERSION_CODES.M)
	public NetworkStats querySummaryStats(
			int networkType,
			String subscriberId,
			long startTime,
			long endTime) throws SecurityException, RemoteException {
		return (getNetworkStatsManager() != null) ? networkStatsManager.queryDetails(networkType, nullIfEmpty(subscriberId), startTime, endTime) : null;
	}

	@RequiresApi(23)
	private static String nullIfEmpty(String value) {
		// Turns an empty subscriber id into null, and passes null or any non-empty id through
		// unchanged.
		return (value != null && value.isEmpty()) ? null : value;
	}
}
