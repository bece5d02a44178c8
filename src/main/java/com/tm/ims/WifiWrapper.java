/*
 * Answers Wi-Fi queries through a lazily fetched WifiManager taken from the application context.
 * Connection info, scan results and configured networks also require Monitor.isNetworkAvailable();
 * otherwise they yield null or an empty list. The access-point check calls a hidden method by
 * reflection, and a static flag records when that call has failed.
 */
package com.tm.ims;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tm.connectivity.NetworkUtil;
import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;
import com.tm.system.api.WifiSource;
import com.tm.wifi.WifiInfoSnapshot;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class WifiWrapper implements WifiSource  {

    private Context context;
    private WifiManager wifiManager;
    /**
     * Shared by all instances; it is cleared after the first failed reflective call, so later
     * checks skip reflection and return false.
     */
    private static boolean apMethodSupported = true;

    WifiWrapper(Context context) {
        this.context = context;
    }

    private WifiManager getWifiManager() {
        if (this.wifiManager == null) {
            // Unlike DisplayWrapper and UsageStatsWrapper, this takes the service from the
            // application context rather than from the stored context.
            WifiManager result = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.wifiManager = result;
        }
        return this.wifiManager;
    }

    @Override
    public WifiInfoSnapshot getConnectionInfo(){
        return getWifiManager() != null && Monitor.isNetworkAvailable()
                ? WifiInfoSnapshot.fromWifiInfo(wifiManager.getConnectionInfo())
                : null;
    }

    @Override
    public List<ScanResult> getScanResults(){
        return getWifiManager() != null && Monitor.isNetworkAvailable()
                ? this.wifiManager.getScanResults()
                : Collections.emptyList();
    }

    @SuppressLint("MissingPermission")
    @Override
    public List<WifiConfiguration> getConfiguredNetworks(){
        return getWifiManager() != null && Monitor.isNetworkAvailable()
                ? this.wifiManager.getConfiguredNetworks()
                : Collections.emptyList();
    }

    @Override
    public int getWifiState(){
        return getWifiManager() != null
                ? wifiManager.getWifiState()
                : WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        return getWifiManager() != null
                ? this.wifiManager.getDhcpInfo()
                : null;
    }

    @Override
    public boolean isWifiEnabled(){
        return getWifiManager() != null
                && this.wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isWifiApEnabled(){
        // Reflection is tried only up to SDK 26 and only while apMethodSupported holds. Any
        // exception clears the flag for the whole process, such as a missing method or a null
        // result reaching toString.
        if (getWifiManager() != null && apMethodSupported && ServiceRegistry.getSdkVersion() <= 26) {
            try {
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);

                Boolean result = (Boolean) method.invoke(wifiManager);
                String logMsg = "Method - isWifiApEnabled: " + result.toString();
                Logger.logMessage(NetworkUtil.class, logMsg);

                return result;
            } catch (Exception e) {
                apMethodSupported = false;
                Logger.logMessage(NetworkUtil.class, ">> Method - isWifiApEnabled is not existing <<");
            }
        }
        // This message is logged on every path that returns false here, including a skipped or
        // failed reflective check.
        Logger.logMessage(NetworkUtil.class, "Wifi AP is not enabled.");

        return false;
    }

    @Override
    public boolean is6GHzBandSupported() {
        // The band query is used only from SDK 30; older SDKs report false.
        return getWifiManager() != null && ServiceRegistry.getSdkVersion() >= 30
                ? getWifiManager().is6GHzBandSupported()
                : false;
    }
}
