/*
 * onStart subscribes to data connection state updates from one telephony source, and onStop
 * cancels them. Each event goes straight to the ScanListener objects.
 */
package com.tm.listeners;

import android.telephony.PhoneStateListener;

import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards each data connection state and network type unchanged, with the source's
 * subscription id.
 */
public class UnitNotifier extends NotifierBase<ScanListener> {
    UnitNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onDataConnectionEvent(int state, int networkType) {
        notifyDataConnectionState(state, networkType);
    }

    protected void notifyDataConnectionState(int state, int networkType) {
        Iterator<ScanListener> it = getListeners().iterator();
        while (it.hasNext()) {
            // The subscription id is read from the source on every call rather than stored.
            it.next().onDataConnectionStateChanged(state, networkType, this.telephony.getSubscriptionId());
        }
    }

    @Override
    public void onStart() {
        requestUpdates(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }
}
