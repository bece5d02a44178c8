package com.tm.listeners;

import android.telephony.CellIdentity;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseDataConnectionState;

import com.tm.cell.CellIdentityInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards network registration failures and precise data connection states (both SDK 30 and up)
 * with the source's subscription id.
 */
public class CellStateNotifier extends NotifierBase<TelephonyListener> {
    CellStateNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onRegistrationFailedEvent(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
        // A failing conversion is logged and the event is dropped.
        try {
            notifyRegistrationFailed(CellIdentityInfo.fromCellIdentity(cellIdentity), chosenPlmn, domain, causeCode, additionalCauseCode);
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onPreciseDataConnectionEvent(PreciseDataConnectionState dataConnectionState) {
        notifyPreciseDataState(dataConnectionState);
    }

    @Override
    public void onStart() {
        // Below SDK 30 neither callback exists, so nothing is requested.
        if (ServiceRegistry.getSdkVersion() >= 30) {
            requestUpdates(PhoneStateListener.LISTEN_REGISTRATION_FAILURE | PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE);
        }
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_REGISTRATION_FAILURE | PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE);
    }

    protected void notifyRegistrationFailed(CellIdentityInfo cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
        Iterator<TelephonyListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onRegistrationFailed(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode, this.telephony.getSubscriptionId());
        }
    }

    protected void notifyPreciseDataState(PreciseDataConnectionState dataConnectionState) {
        Iterator<TelephonyListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onPreciseDataState(dataConnectionState, this.telephony.getSubscriptionId());
        }
    }
}
