package com.tm.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import com.tm.ims.ServiceRegistry;
import com.tm.qos.NPTelephonyDisplayInfo;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

/**
 * Converts each telephony display info (SDK 30 and up) into an NPTelephonyDisplayInfo and sends
 * it out with the source's subscription id.
 */
public class DisplayInfoNotifier extends NotifierBase<DisplayInfoListener> {
    DisplayInfoNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onDisplayInfoEvent(TelephonyDisplayInfo telephonyDisplayInfo) {
        // The info is converted once per event, and every listener gets the same converted object.
        notifyDisplayInfo(NPTelephonyDisplayInfo.Companion.fromDisplayInfo(telephonyDisplayInfo));
    }

    @Override
    public void onStart() {
        // Below SDK 30 there is no display info callback, so nothing is requested.
        if (ServiceRegistry.getSdkVersion() >= 30) {
            // Requested in its own call, so a refusal leaves flags requested elsewhere in place.
            requestUpdates(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        }
    }

    @Override
    public void onStop() {
        // Cancelled on every SDK; if the flag was never set, the event set is unchanged and the
        // source is not asked again.
        cancelUpdates(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
    }

    protected void notifyDisplayInfo(NPTelephonyDisplayInfo displayInfo) {
        Iterator<DisplayInfoListener> it = getListeners().iterator();
        while (it.hasNext()) {
            // The subscription id is read from the telephony source for each listener at the time
            // of the event.
            it.next().onDisplayInfoChanged(displayInfo, this.telephony.getSubscriptionId());
        }
    }
}
