package com.tm.ims;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;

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

	private PowerManager getPowerManager() {
		if (powerManager == null) {
			this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	@Override
	public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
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
	 * Whether the device is in light idle mode, the state that the light idle broadcast announces
	 * (its callers ask from SDK 24). The query is public from SDK 33; below that it answers false.
	 */
	@TargetApi(33)
	@Override
	public boolean isPowerConnected() {
		return ServiceRegistry.getSdkVersion() >= 33 && getPowerManager() != null && powerManager.isDeviceLightIdleMode();
	}
}
