/*
 * Tracks the roaming state from the roaming detector and tells DozeListener objects each time it
 * changes. It has no source of its own: onFirstListener subscribes it to cell, battery-intent and
 * app-state events in the listener registry, and onNoListeners removes those subscriptions. Cell
 * location changes, battery intents and app attach each cause a fresh read of the roaming state.
 * The first listener seeds the stored state, so only later changes are reported.
 */
package com.tm.listeners;

import android.content.Intent;

import com.tm.radio.CellLocationInfo;
import com.tm.monitoring.Monitor;
import com.tm.roaming.RoamingDetector;
import com.tm.signal.cell.CellSignalInfo;

import java.util.Iterator;

public class NetworkTypeNotifier extends ObservableBase<DozeListener> implements IntentListener, CellListener, AppStateListener {
    /**
     * Last state known to this notifier. It is UNKNOWN until the first listener seeds it from the
     * detector.
     */
    private RoamingDetector.RoamingState currentNetworkType;

    NetworkTypeNotifier() {
        this.currentNetworkType = RoamingDetector.RoamingState.UNKNOWN;
    }

    /**
     * Signal strength changes do not cause a fresh read.
     */
    @Override
    public void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int subscription) {
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellLocation, int subscription) {
        refreshNetworkType();
    }

    @Override
    public void onBatteryIntent(Intent intent) {
        refreshNetworkType();
    }

    @Override
    public void onAttached(AppStates.AppStateEvent appStateEvent) {
        refreshNetworkType();
    }

    @Override
    public void onDetached(AppStates.AppStateEvent appStateEvent) {
    }

    @Override
    public void onFirstListener() {
        // Seeding here means listeners hear only about changes after this point, not about the
        // state at subscription.
        this.currentNetworkType = Monitor.getInstance().getRoamingDetector().getRoamingState();
        ListenerRegistry registry = Monitor.getInstance().getListenerRegistry();
        // Without a listener registry no events arrive, and the state stays at its seeded value.
        if (registry != null) {
            registry.register((CellListener) this);
            registry.register((IntentListener) this);
            registry.register((AppStateListener) this);
        }
    }

    @Override
    public void onNoListeners() {
        ListenerRegistry registry = Monitor.getInstance().getListenerRegistry();
        if (registry != null) {
            registry.unregister((CellListener) this);
            registry.unregister((IntentListener) this);
            registry.unregister((AppStateListener) this);
        }
    }

    private void refreshNetworkType() {
        try {
            RoamingDetector.RoamingState roamingState = Monitor.getInstance().getRoamingDetector().getRoamingState();
            // Example: with UNKNOWN stored, a read of any other state stores it and notifies once.
            // A second identical read sends nothing.
            if (this.currentNetworkType != roamingState) {
                this.currentNetworkType = roamingState;
                notifyNetworkType(roamingState);
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    protected void notifyNetworkType(RoamingDetector.RoamingState roamingState) {
        Iterator<DozeListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onSignalChanged(roamingState);
        }
    }
}
