/*
 * Declares wake lock creation and power state checks covering power saving, battery optimization
 * exemption, interactivity, idle, screen and charger state.
 */
package com.tm.system.api;

import android.os.PowerManager;

public interface PowerSource {

    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);

    boolean isAvailable();
    boolean isPowerSaveEnabled();
    boolean isIgnoringBatteryOptimizations(String packageName);
    boolean isInteractive();
    boolean isDeviceIdle();
    boolean isScreenOn();
    boolean isPowerConnected();
}
