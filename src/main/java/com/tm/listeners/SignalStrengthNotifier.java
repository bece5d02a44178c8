/*
 * onStart subscribes to signal strength updates from one telephony source, and onStop cancels
 * them. Each platform SignalStrength is converted to CellSignalInfo and relayed to
 * SignalStrengthListener objects, tagged with the source's subscription id.
 */
package com.tm.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.monitoring.Monitor;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.system.api.TelephonySource;

import java.util.Iterator;

public class SignalStrengthNotifier extends NotifierBase<SignalStrengthListener> {
    SignalStrengthNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onSignalStrengthEvent(SignalStrength signalStrength) {
        // The base handler runs before conversion. A failure in the conversion or in any listener
        // is logged, and the listeners after it miss this event.
        super.onSignalStrengthEvent(signalStrength);
        try {
            notifySignalStrength(CellSignalInfo.fromSignalStrength(signalStrength));
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onStart() {
        requestUpdates(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onStop() {
        cancelUpdates(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    protected void notifySignalStrength(CellSignalInfo cellSignalInfo) {
        Iterator<SignalStrengthListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onSignalStrengthChanged(cellSignalInfo, this.telephony.getSubscriptionId());
        }
    }
}
