/*
 * Relays Wi-Fi events to a weakly held Listener on the main scheduler. Scan results are posted
 * only when non-empty, and network or RSSI changes read a connection snapshot from monitor and
 * post it. The listener then gets onCellInfo, plus onCellInfoUpdated when the link speed differs
 * from the previous delivery. lastState is static, so every instance shares it.
 */
package com.tm.signal;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import com.tm.async.Schedulers;
import com.tm.listeners.WifiListener;
import com.tm.system.api.WifiSource;
import com.tm.wifi.WifiInfoSnapshot;

import java.lang.ref.WeakReference;
import java.util.List;

public class NetworkStateNotifier implements WifiListener {

    WifiSource monitor;
    private WeakReference<Listener> listener;
    private static int lastState = -1;

    public interface Listener {
        void onScanResults(List<ScanResult> scanResults);

        void onCellInfo(WifiInfoSnapshot wifiInfo);

        void onCellInfoUpdated(WifiInfoSnapshot wifiInfo);
    }

    @Override
    public void onWifiNetworkChanged(NetworkInfo networkInfo) {
        notifyCellChange();
    }

    @Override
    public void onWifiScanResults(List<ScanResult> scanResults) {
        // Null or empty scan lists are dropped here, before anything is posted.
        if (scanResults != null && !scanResults.isEmpty()) {
            NetworkStateNotifier temp = this;
            Schedulers.getMainScheduler().execute(() -> temp.notifyScanResults(scanResults));
        }
    }

    private void notifyScanResults(List scanResults) {
        // The listener reference is never assigned here, so delivery is skipped while it is unset.
        if (listener != null && listener.get() != null)
            listener.get().onScanResults(scanResults);
    }

    @Override
    public void onWifiRssiChanged(int state) {
        notifyCellChange();
    }

    @Override
    public void onWifiStateChanged(int state) {
        //do nothing
    }

    private void notifyCellChange() {
        // Without a monitor or a snapshot, nothing is posted and lastState stays unchanged.
        if (monitor == null)
            return;
        WifiInfoSnapshot wifiInfo = monitor.getConnectionInfo();
        if (wifiInfo == null)
            return;
        int currentState = wifiInfo.getLinkSpeed();
        dispatchCellUpdate(listener, wifiInfo, currentState);
        // lastState is updated by the posted task after it compares, so each delivery compares
        // against the state of the previous delivery.
    }

    /**
     * The reference and snapshot are captured when the task is posted, so the task uses them even
     * if the field changes before it runs.
     */
    private void dispatchCellUpdate(final WeakReference<Listener> reference, final WifiInfoSnapshot wifiInfo, final int currentState) {
        Schedulers.getMainScheduler().execute(() -> deliverCellUpdate(reference, wifiInfo, currentState));
    }

    private static void deliverCellUpdate(WeakReference<Listener> reference, WifiInfoSnapshot wifiInfo, int currentState) {
        Listener listener = reference.get();
        if (listener != null) {
            listener.onCellInfo(wifiInfo);
            // Example: speeds 54, 54, 72 give onCellInfoUpdated on the first delivery (lastState
            // starts at -1) and the third, but not the second.
            if (lastState != currentState) {
                listener.onCellInfoUpdated(wifiInfo);
            }
        }
        // This runs even when the listener is gone, so a change during that gap is not reported
        // later.
        lastState = currentState;
    }
}
