package com.tm.listeners;

import android.telephony.ims.ImsReasonInfo;

/**
 * Call events from ImsStateNotifier, each with the subscription id of its source: call state
 * changes, IMS call failures and call disconnect causes.
 */
public interface CallEventListener {
    void onCallStateChanged(int state, String phoneNumber, int subscriptionId);

    void onImsCallFailed(ImsReasonInfo imsReasonInfo, int subscriptionId);

    /**
     * Disconnect cause and precise disconnect cause of the call that ended.
     */
    void onCallDropCounts(int disconnectCause, int preciseDisconnectCause, int subscriptionId);
}
