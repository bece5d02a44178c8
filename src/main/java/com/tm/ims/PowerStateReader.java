package com.tm.ims;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.tm.monitoring.Monitor;
import com.tm.system.api.PowerSource;

/**
 * Adapter over PowerManager. Without a manager, queries answer false and no wake lock is made.
 */
public class PowerStateReader implements PowerSource {

	private Context context;
	private PowerManager powerManager;

	PowerStateReader(Context context) {
		this.context = context;
	}

	/**
	 * Looked up on first use; a null result is looked up again on the next call, so every query
	 * rechecks for a manager.
	 */
	private PowerManager getPowerManager() {
		if (powerManager == null) {
			this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	@Override
	public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
		// Null without a manager, so callers check the lock before acquiring it.
		return (getPowerManager() != null) ? powerManager.newWakeLock(levelAndFlags, tag) : null;
	}

	@Override
	public boolean isAvailable() {
		return getPowerManager() != null;
	}

	/**
	 * Power save mode exists from SDK 21.
	 */
	@TargetApi(21)
	@Override
	public boolean isPowerSaveEnabled() {
		// The SDK check comes first, so the newer platform call is never reached on older
		// platforms.
		return ServiceRegistry.getSdkVersion() >= 21 && getPowerManager() != null && powerManager.isPowerSaveMode();
	}

	/**
	 * Battery optimizations exist from SDK 23.
	 */
	@TargetApi(23)
	@Override
	public boolean isIgnoringBatteryOptimizations(String packageName) {
		return ServiceRegistry.getSdkVersion() >= 23 && getPowerManager() != null
				&& powerManager.isIgnoringBatteryOptimizations(packageName);
	}

	/**
	 * Below SDK 20 the screen state stands for the interactive state.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean isInteractive() {
		if (getPowerManager() == null) {
			return false;
		}
		return ServiceRegistry.getSdkVersion() >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
	}

	/**
	 * Doze exists from SDK 23.
	 */
	@TargetApi(23)
	@Override
	public boolean isDeviceIdle() {
		return ServiceRegistry.getSdkVersion() >= 23 && getPowerManager() != null && powerManager.isDeviceIdleMode();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean isScreenOn() {
		return getPowerManager() != null && powerManager.isScreenOn();
	}

	/**
	 * Read from the sticky battery broadcast: any plugged source counts as connected.
	 */
	@Override
	public boolean isPowerConnected() {
		try {
			// A null receiver registers nothing and only returns the last sticky battery intent,
			// or null if none was sent.
			final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// EXTRA_PLUGGED is 0 on battery and a positive plug type otherwise; a missing extra
			// counts as 0.
			return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0;
		} catch (Exception e) {
			// A failing lookup is logged and counts as not connected.
			Monitor.logError(e);
			return false;
		}
	}
}
