package com.tm.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.ims.ImsReasonInfo;

import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards call state changes, and from SDK 30 on call and IMS call disconnect causes, with the
 * source's subscription id.
 */
public class ImsStateNotifier extends NotifierBase<CallEventListener> {
    private static final int DISCONNECT_CAUSES = PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES | PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES;

    ImsStateNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onCallStateEvent(int state, String phoneNumber) {
        notifyCallState(state, phoneNumber);
    }

    @Override
    public void onCallDisconnectEvent(int disconnectCause, int preciseDisconnectCause) {
        notifyCallDisconnect(disconnectCause, preciseDisconnectCause);
    }

    @Override
    public void onImsCallDisconnectEvent(ImsReasonInfo imsReasonInfo) {
        notifyImsCallFailed(imsReasonInfo);
    }

    @Override
    public void onStart() {
        requestUpdates(PhoneStateListener.LISTEN_CALL_STATE);
        // The disconnect cause callbacks exist from SDK 30 (R) on and need the precise phone
        // state permission; they are requested on their own, so a refusal keeps the call state.
        if (ServiceRegistry.getSdkVersion() >= 30) {
            requestUpdates(DISCONNECT_CAUSES);
        }
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_CALL_STATE | DISCONNECT_CAUSES);
    }

    protected void notifyCallState(int state, String phoneNumber) {
        Iterator<CallEventListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onCallStateChanged(state, phoneNumber, this.telephony.getSubscriptionId());
        }
    }

    protected void notifyCallDisconnect(int disconnectCause, int preciseDisconnectCause) {
        Iterator<CallEventListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onCallDropCounts(disconnectCause, preciseDisconnectCause, this.telephony.getSubscriptionId());
        }
    }

    protected void notifyImsCallFailed(ImsReasonInfo imsReasonInfo) {
        Iterator<CallEventListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onImsCallFailed(imsReasonInfo, this.telephony.getSubscriptionId());
        }
    }
}
