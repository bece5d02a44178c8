/*
 * Declares Wi-Fi queries for the connection, scans, configured networks, state, DHCP, access point
 * and 6 GHz support. WifiWrapper answers with null, an empty list, false or an unknown state when
 * these are unavailable.
 */
package com.tm.system.api;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.tm.wifi.WifiInfoSnapshot;

import java.util.List;

public interface WifiSource {
    WifiInfoSnapshot getConnectionInfo();

    List<ScanResult> getScanResults();

    List<WifiConfiguration> getConfiguredNetworks();

    int getWifiState();

    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    boolean isWifiApEnabled();

    boolean is6GHzBandSupported();
}
