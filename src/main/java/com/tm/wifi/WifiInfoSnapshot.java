package com.tm.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiInfo;

import com.tm.ims.ServiceRegistry;

/**
 * The values of one WifiInfo, read once. Strings are never null: an empty BSSID means not
 * connected, and the SSID is given without the quotes WifiInfo puts around it, as scan results
 * have it. Values the platform lacks before API 30 are -1 (link speeds) and 0 (Wi-Fi standard
 * unknown).
 */
public class WifiInfoSnapshot {
    private String bssid = "";
    private String ssid = "";
    private String macAddress = "";
    /**
     * The rssi and linkSpeed defaults never reach callers, because the only factory always reads
     * both.
     */
    private int rssi = -1;
    private int linkSpeed = -1;
    private int maxSupportedRxLinkSpeedMbps = -1;
    private int maxSupportedTxLinkSpeedMbps = -1;
    private int wifiStandard = 0;

    private WifiInfoSnapshot() {
    }

    /**
     * @return the snapshot, or null for a null WifiInfo
     */
    public static WifiInfoSnapshot fromWifiInfo(WifiInfo info) {
        if (info == null) {
            return null;
        }
        WifiInfoSnapshot snapshot = new WifiInfoSnapshot();
        // A null BSSID becomes empty, which callers read as not connected.
        snapshot.bssid = info.getBSSID() != null ? info.getBSSID() : "";
        snapshot.ssid = unquote(info.getSSID());
        snapshot.macAddress = info.getMacAddress() != null ? info.getMacAddress() : "";
        snapshot.rssi = info.getRssi();
        snapshot.linkSpeed = info.getLinkSpeed();
        // Without this check, calling the API 30 getters on older devices would fail with
        // NoSuchMethodError.
        if (ServiceRegistry.getSdkVersion() >= 30) {
            readApi30(snapshot, info);
        }
        return snapshot;
    }

    @TargetApi(30)
    private static void readApi30(WifiInfoSnapshot snapshot, WifiInfo info) {
        snapshot.maxSupportedRxLinkSpeedMbps = info.getMaxSupportedRxLinkSpeedMbps();
        snapshot.maxSupportedTxLinkSpeedMbps = info.getMaxSupportedTxLinkSpeedMbps();
        snapshot.wifiStandard = info.getWifiStandard();
    }

    private static String unquote(String ssid) {
        if (ssid == null) {
            return "";
        }
        // The length check keeps a lone quote character from counting as both opening and closing.
        // For example, "Home" in quotes becomes Home, while a single quote stays as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * @return the link speed in Mbps
     */
    public int getLinkSpeed() {
        return linkSpeed;
    }

    public int getMaxSupportedRxLinkSpeedMbps() {
        return maxSupportedRxLinkSpeedMbps;
    }

    public int getMaxSupportedTxLinkSpeedMbps() {
        return maxSupportedTxLinkSpeedMbps;
    }

    public int getWifiStandard() {
        return wifiStandard;
    }
}
