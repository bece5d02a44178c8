/*
 * Pair of calls fired by BatteryNotifier: one when the device is interactive, one when it reports
 * device idle.
 */
package com.tm.listeners;

public interface BatteryListener {
    void onBatteryChanged();

    void onBatteryIdle();
}
