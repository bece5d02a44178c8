package com.tm.listeners;

import android.telephony.PreciseDataConnectionState;

import com.tm.cell.CellIdentityInfo;

/**
 * Network registration failures and precise data connection states from CellStateNotifier, each
 * with the subscription id of its source.
 */
public interface TelephonyListener {
    void onRegistrationFailed(CellIdentityInfo cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode, int subscriptionId);

    void onPreciseDataState(PreciseDataConnectionState preciseDataConnectionState, int subscriptionId);
}
