/*
 * onStart subscribes to data activity updates from one telephony source, and onStop cancels the
 * subscription. Each update passes through the base handler and then reaches every
 * SettingsListener.
 */
package com.tm.listeners;

import android.telephony.PhoneStateListener;

import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards each data activity direction to listeners with the subscription id.
 */
public class IntNotifier extends NotifierBase<SettingsListener> {
    IntNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onDataActivityEvent(int direction) {
        // The base class handler runs first; listeners then get the raw direction value.
        super.onDataActivityEvent(direction);
        notifyDataActivity(direction);
    }

    @Override
    public void onStart() {
        requestUpdates(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    protected void notifyDataActivity(int direction) {
        Iterator<SettingsListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onDataActivityChanged(direction, this.telephony.getSubscriptionId());
        }
    }
}
