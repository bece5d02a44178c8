package com.tm.system.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.consent.ReflectionCaller;
import com.tm.ims.ConnectivityWrapper;

/**
 * Abstraction over ConnectivityManager queries and network callbacks.
 */
public interface ConnectivitySource {

    /**
     * Prefer the Network and NetworkCapabilities methods over this legacy type query.
     */
    @Deprecated
    int getNetworkType();

    NetworkInfo getActiveNetworkInfo();
    boolean isConnected();

    NetworkInfo getNetworkInfo2(Network network);
    Network getActiveNetwork2();
    NetworkCapabilities getNetworkCapabilities2(Network network);
    LinkProperties getLinkProperties2(Network network);
    Network[] getAllNetworks2();

    /**
     * Each registered callback should later be passed to unregisterNetworkCallback2.
     */
    void registerNetworkCallback(ConnectivityManager.NetworkCallback callback);
    void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback callback);

    ConnectivityWrapper.RestrictBackgroundStatus getConnectivityInfo();
    ReflectionCaller getNetworkState();
}
