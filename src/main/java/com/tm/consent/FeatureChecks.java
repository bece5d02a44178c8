/*
 * Answers yes/no questions about power state through the power API obtained from ServiceRegistry,
 * each guarded by a minimum SDK level. The first four methods return false below their SDK
 * threshold. Every method logs an exception and returns false when a call throws, so callers
 * cannot tell an unsupported platform or a failure from a negative answer.
 */
package com.tm.consent;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.PowerSource;

public class FeatureChecks {

    public static boolean isApi23FeatureOn() {
        try {

            if (ServiceRegistry.getSdkVersion() >= 23) {
                PowerSource power = ServiceRegistry.getPowerApi();
                return power.isScreenOn();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }

    public static boolean isApi24FeatureOn() {
        try {

            if (ServiceRegistry.getSdkVersion() >= 24) {
                PowerSource power = ServiceRegistry.getPowerApi();
                return power.isPowerConnected();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }

    public static boolean isApi21FeatureOn() {
        try {

            if (ServiceRegistry.getSdkVersion() >= 21) {
                PowerSource power = ServiceRegistry.getPowerApi();
                return power.isDeviceIdle();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }


    /*
     * Checks the app's own package name against the power API on API 23 and above.
     * Returns false if the package name is missing or the check fails.
     */
    public static boolean isNamedFeatureOn() {
        boolean value = false;

        if ( ServiceRegistry.getSdkVersion() >= 23) {

            try {

                String packageName = Monitor.getPackageName();
                // A null or empty package name returns false without touching the power API.
                if (packageName == null || packageName.length() <= 0) {
                    return false;
                } else {
                    PowerSource power = ServiceRegistry.getPowerApi();
                    value = power.isIgnoringBatteryOptimizations(packageName);
                }

            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
        return value;
    }

    public static boolean isFeatureActive() {
        try {

            // Below SDK 20 the answer comes from isInteractive rather than isPowerSaveEnabled, so
            // what true means depends on the platform level. The power API is fetched before the
            // version check, so a failure there returns false on every level.
            PowerSource power = ServiceRegistry.getPowerApi();
            if (ServiceRegistry.getSdkVersion() >= 20 ) {
                return power.isPowerSaveEnabled();
            } else {
                return power.isInteractive();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }
}
