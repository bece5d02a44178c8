package com.tm.listeners;

import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards each int event to listeners with the subscription id.
 */
public class IntNotifier extends NotifierBase<SettingsListener> {
    IntNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onIntEvent(int i) {
        // The base class handles the event first.
        super.onIntEvent(i);
        notifyInt(i);
    }

    @Override
    public void onStart() {
        requestUpdates(128);
    }

    @Override
    public void onStop() {
        cancelUpdates(128);
    }

    protected void notifyInt(int i) {
        Iterator<SettingsListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onIntChanged(i, this.telephony.getSubscriptionId());
        }
    }
}
