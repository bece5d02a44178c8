/*
 * Requests cell location updates from one telephony source when fine location permission is
 * granted. Without that permission it registers as a BatteryListener and tries again on each
 * device-idle signal. onStop cancels the updates and removes that retry hook.
 */
package com.tm.listeners;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.radio.CellLocationInfo;
import com.tm.monitoring.Monitor;
import com.tm.network.OperatorIdentity;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Converts platform cell locations into CellLocationInfo with a network operator identity and sends them
 * to listeners.
 */
public class CellLocationNotifier extends NotifierBase<CellLocationListener> implements BatteryListener {
    CellLocationNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onCellLocationEvent(CellLocation cellLocation) {
        // Operator code, name and country are read from the telephony source at each event, not
        // cached.
        notifyCellLocation(CellLocationInfo.fromCellLocation(cellLocation, new OperatorIdentity(OperatorIdentity.OperatorSource.NETWORK).setOperator(this.telephony.getNetworkOperator()).setOperatorName(this.telephony.getNetworkOperatorName()).setCountry(this.telephony.getNetworkCountryIso())));
    }

    @Override
    public void onStart() {
        requestCellLocation();
    }

    private void requestCellLocation() {
        if (Monitor.getPermissionChecker().hasFineLocationPermission()) {
            requestUpdates(PhoneStateListener.LISTEN_CELL_LOCATION);
        } else {
            // This registration is the retry path: onBatteryIdle checks the permission again.
            Monitor.getInstance().getListenerRegistry().register(this);
        }
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_CELL_LOCATION);
        // Also removes the battery hook, so a stopped notifier no longer retries.
        Monitor.getInstance().getListenerRegistry().unregister(this);
    }

    protected void notifyCellLocation(CellLocationInfo cellLocation) {
        Iterator<CellLocationListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onCellLocationChanged(cellLocation, this.telephony.getSubscriptionId());
        }
    }

    /**
     * Only the idle signal triggers a retry, so this does nothing.
     */
    @Override
    public void onBatteryChanged() {
    }

    @Override
    public void onBatteryIdle() {
        // Unregisters before retrying. requestCellLocation registers again if the permission is
        // still missing.
        Monitor.getInstance().getListenerRegistry().unregister(this);
        requestCellLocation();
    }
}
