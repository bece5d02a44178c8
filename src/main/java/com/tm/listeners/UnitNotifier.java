package com.tm.listeners;

import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Forwards each unit event pair unchanged, with the source's subscription id.
 */
public class UnitNotifier extends NotifierBase<ScanListener> {
    UnitNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onUnitEvent(int i, int i2) {
        notifyUnit(i, i2);
    }

    protected void notifyUnit(int i, int i2) {
        Iterator<ScanListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onUnitChanged(i, i2, this.telephony.getSubscriptionId());
        }
    }

    @Override
    public void onStart() {
        // Must match the flag cancelled in onStop.
        requestUpdates(64);
    }

    @Override
    public void onStop() {
        cancelUpdates(64);
    }
}
