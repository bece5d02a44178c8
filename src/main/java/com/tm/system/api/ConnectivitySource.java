/*
 * Declares connectivity queries on the active network or on a given Network, and registration of
 * network callbacks. It also declares two calls returning the ConnectivityWrapper and
 * ReflectionCaller types.
 */
package com.tm.system.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.consent.ReflectionCaller;
import com.tm.ims.ConnectivityWrapper;

public interface ConnectivitySource {

    @Deprecated
    int getNetworkType();

    NetworkInfo getActiveNetworkInfo();
    boolean isConnected();

    NetworkInfo getNetworkInfo(Network network);
    Network getActiveNetwork();
    NetworkCapabilities getNetworkCapabilities(Network network);
    LinkProperties getLinkProperties(Network network);
    Network[] getAllNetworks();

    /**
     * Each registered callback should later be passed to unregisterNetworkCallback.
     */
    void registerNetworkCallback(ConnectivityManager.NetworkCallback callback);
    void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback);

    /**
     * Returns the background-data restriction status as a type nested in ConnectivityWrapper.
     */
    ConnectivityWrapper.RestrictBackgroundStatus getConnectivityInfo();
    ReflectionCaller getNetworkState();
}
