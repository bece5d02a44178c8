/*
 * Turns doze and power-save broadcasts into ConnectivityListener callbacks. The receiver is
 * registered for three actions when the first listener is added and removed when none remain. For
 * each broadcast the matching handler checks the SDK level, asks the PowerSource for the current
 * state instead of reading intent extras, and passes ACTIVE or INACTIVE to every listener through
 * one of the two onIdleChanged overloads.
 */
package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeTracker;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PowerSource;

public class DeviceIdleReceiver extends ReceiverNotifier<ConnectivityListener> {
    /**
     * Platform broadcast actions given as literal strings; the same strings build the IntentFilter
     * and are matched in onReceive.
     */
    private final String deviceIdleAction = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private final String lightIdleAction = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";
    private final String powerSaveAction = "android.os.action.POWER_SAVE_MODE_CHANGED";
    private PowerSource powerSource;


    DeviceIdleReceiver(Context context) {
        super(context);
        powerSource = ServiceRegistry.getPowerApi();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {

            // A null action makes equals throw, which the catch below logs. The checks are
            // separate ifs, but one action can match at most one of them.
            if (intent.getAction().equals(deviceIdleAction)) {
                handleDeviceIdle();
            }

            if (intent.getAction().equals(lightIdleAction)) {
                handleLightIdle();
            }

            if (intent.getAction().equals(powerSaveAction)) {
                handlePowerSave();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    private void handlePowerSave() {
        // Power-save state is queried only from SDK 21 on; older devices and a missing PowerSource
        // produce no callback.
        if (powerSource == null || ServiceRegistry.getSdkVersion() < 21) {
            return;
        }
        if (powerSource.isPowerSaveEnabled()) {
            dispatchPowerSave(DozeTracker.PowerSaveState.ACTIVE);
        } else {
            dispatchPowerSave(DozeTracker.PowerSaveState.INACTIVE);
        }
    }

    private void handleDeviceIdle() {
        // Full device idle is reported only from SDK 23 on.
        if (powerSource == null || ServiceRegistry.getSdkVersion() < 23) {
            return;
        }
        if (powerSource.isDeviceIdle()) {
            dispatchDeviceIdle(DozeTracker.DozeState.ACTIVE);
        } else {
            dispatchDeviceIdle(DozeTracker.DozeState.INACTIVE);
        }
    }

    private void handleLightIdle() {
        // Light idle is handled only from SDK 24 on and reports through the same DozeState
        // callback as full device idle, so listeners cannot tell the two apart.
        if (powerSource == null || ServiceRegistry.getSdkVersion() < 24) {
            return;
        }
        if (powerSource.isPowerConnected()) {
            dispatchDeviceIdle(DozeTracker.DozeState.ACTIVE);
        } else {
            dispatchDeviceIdle(DozeTracker.DozeState.INACTIVE);
        }
    }

    @Override
    public void onFirstListener() {
        // All three actions share one filter and one registration, made only when the first
        // listener arrives.
        IntentFilter filter = new IntentFilter();
        filter.addAction(deviceIdleAction);
        filter.addAction(lightIdleAction);
        filter.addAction(powerSaveAction);
        registerReceiver(filter);
    }

    @Override
    public void onNoListeners() {
        unregisterReceiver();
    }

    protected void dispatchDeviceIdle(DozeTracker.DozeState state) {
        for (ConnectivityListener listener : getListeners()) {
            listener.onIdleChanged(state);
        }
    }

    protected void dispatchPowerSave(DozeTracker.PowerSaveState state) {
        for (ConnectivityListener listener : getListeners()) {
            listener.onIdleChanged(state);
        }
    }

}
