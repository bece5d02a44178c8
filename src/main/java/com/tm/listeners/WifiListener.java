package com.tm.listeners;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callbacks from WifiNotifier for network info, the RSSI value, scan results and the Wi-Fi state,
 * each triggered by a platform Wi-Fi broadcast.
 */
public interface WifiListener {
    void onWifiNetworkChanged(NetworkInfo networkInfo);

    void onWifiRssiChanged(int i);

    void onWifiScanResults(List<ScanResult> list);

    void onWifiStateChanged(int i);
}
