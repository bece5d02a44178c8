/*
 * Relays four platform Wi-Fi broadcasts to WifiListener objects. onFirstListener registers the
 * receiver for the scan results, network state, RSSI and Wi-Fi state actions, and onNoListeners
 * removes it. onReceive maps the action to a small code and calls the matching notify method. Scan
 * results are read from the Wi-Fi api at that moment, while the other three values come from the
 * intent extras. Any exception while handling a broadcast is logged, not rethrown.
 */
package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.WifiSource;

import java.util.Iterator;
import java.util.List;

public class WifiNotifier extends ReceiverNotifier<WifiListener> {
    private WifiSource wifiStateProvider;

    WifiNotifier(Context context) {
        super(context);
        // Looked up once, in the constructor. When it is null, scan result broadcasts are dropped.
        this.wifiStateProvider = ServiceRegistry.getWifiApi();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // -1 marks an unhandled action and matches none of the branches below. Example:
            // SCAN_RESULTS maps to 0 and RSSI_CHANGED maps to 2.
            int c = -1;
            switch (action) {
                case "android.net.wifi.WIFI_STATE_CHANGED":
                    c = 3;
                    break;
                case "android.net.wifi.RSSI_CHANGED":
                    c = 2;
                    break;
                case "android.net.wifi.STATE_CHANGE":
                    c = 1;
                    break;
                case "android.net.wifi.SCAN_RESULTS":
                    c = 0;
                    break;
                default:
                    break;
            }
            if (c == 0) {
                if (this.wifiStateProvider != null) {
                    // Scan results come from the api rather than from the intent, so listeners get
                    // the list the api returns at that moment.
                    notifyWifiScanResults(this.wifiStateProvider.getScanResults());
                }
            } else if (c == 1) {
                if (extras != null) {
                    // The networkInfo extra is passed on as is, so listeners get null if the extra
                    // is absent.
                    notifyWifiNetwork((NetworkInfo) extras.get("networkInfo"));
                }
            } else if (c == 2) {
                if (extras != null) {
                    // If the newRssi extra is missing, unboxing the Integer throws. The catch
                    // below logs it, and no listener is called.
                    notifyWifiRssi(((Integer) extras.get("newRssi")).intValue());
                }
            } else if (c == 3 && extras != null) {
                // A missing wifi_state extra ends the same way: the exception is logged and no
                // listener is called.
                notifyWifiState(((Integer) extras.get("wifi_state")).intValue());
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onFirstListener() {
        // The filter must list every action handled in onReceive; an action left out here never
        // arrives.
        IntentFilter intentFilter = new IntentFilter();
        // Adding an action here also needs a case in onReceive, or its broadcasts reach the
        // receiver and are ignored.
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(intentFilter);
    }

    @Override
    public void onNoListeners() {
        unregisterReceiver();
    }

    protected void notifyWifiNetwork(NetworkInfo networkInfo) {
        Iterator<WifiListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onWifiNetworkChanged(networkInfo);
        }
    }

    protected void notifyWifiScanResults(List<ScanResult> list) {
        Iterator<WifiListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onWifiScanResults(list);
        }
    }

    protected void notifyWifiRssi(int i) {
        Iterator<WifiListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onWifiRssiChanged(i);
        }
    }

    protected void notifyWifiState(int i) {
        Iterator<WifiListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onWifiStateChanged(i);
        }
    }
}
