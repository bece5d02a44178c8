/*
 * onStart subscribes to service state updates from one telephony source, and onStop cancels them.
 * Each platform ServiceState is wrapped in ServiceStateInfo and passed to ChangeListener objects
 * with the source's subscription id.
 */
package com.tm.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.tm.qos.ServiceStateInfo;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

public class ServiceStateNotifier extends NotifierBase<ChangeListener> {
    ServiceStateNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onServiceStateEvent(ServiceState serviceState) {
        // One wrapper is built per event, and all listeners share that same instance.
        notifyServiceState(new ServiceStateInfo(serviceState));
    }

    protected void notifyServiceState(ServiceStateInfo serviceStateInfo) {
        Iterator<ChangeListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onServiceStateChanged(serviceStateInfo, this.telephony.getSubscriptionId());
        }
    }

    @Override
    public void onStart() {
        requestUpdates(PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
