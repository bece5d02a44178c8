/*
 * Forwards data signal strength readings to a callback held through a weak reference, delivering
 * each one on the main scheduler. Readings are mapped first: 99 becomes 0, and the network classes
 * UNKNOWN, EHRPD and IDEN are reported with the name UNKNOWN.
 */
package com.tm.signal;

import com.tm.async.Schedulers;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.consent.Logger;
import com.tm.listeners.CellListener;
import com.tm.radio.RadioNetworkType;
import com.tm.signal.cell.CellSignalInfo;

import java.lang.ref.WeakReference;

/**
 * Class to report on mobile network signal strength changes.
 */
public class SignalStrengthMeter implements CellListener {

    public interface SignalStrengthCallback {
        void onSignalStrength(int signalStrengthDbm, String networkTypeName);
    }

    /**
     * Weak, so the meter does not keep the callback's owner alive; a null or cleared reference
     * means the reading is dropped.
     */
    private WeakReference<SignalStrengthCallback> callbackRef;

    @Override
    public void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int subid) {
        if (cellSignalInfo.hasType(CellEvent.CellEventType.DATA)) {
            report(cellSignalInfo.getSignalLevel(), cellSignalInfo.getNetwork());
        }
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellInfo, int subid) {
    }

    private void report(int signal, RadioNetworkType net) {
        // 99 marks an invalid value; callbacks get 0 instead
        int reportedSignal = (signal != 99) ? signal : 0;
        String networkName;
        switch (net.getNetworkClass()) {
            case UNKNOWN:
            case EHRPD:
            case IDEN:
                networkName = "UNKNOWN";
                break;
            default:
                networkName = net.getName();
        }
        dispatch(callbackRef, reportedSignal, networkName);
        Logger.logInfo("RO.MobileSignalStrengthMeter", "Signal Strength: " + ((signal != 99) ? signal + " dBm" : "INVALID"));
    }

    private void dispatch(final WeakReference<SignalStrengthCallback> ref, final int signal, final String networkName) {
        // The reference is captured, not the callback, so whether the callback still exists is
        // checked only when the task runs on the main thread.
        Schedulers.getMainScheduler().execute(() -> notifyCallback(ref, signal, networkName));
    }

    private static void notifyCallback(final WeakReference ref, final int signal, final String networkName) {
        if (ref != null && ref.get() != null) ((SignalStrengthCallback) ref.get()).onSignalStrength(signal, networkName);
    }
}
