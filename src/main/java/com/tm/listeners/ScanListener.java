package com.tm.listeners;

/**
 * Receives the data connection state and network type plus the subscription id.
 */
public interface ScanListener {
    void onDataConnectionStateChanged(int state, int networkType, int subscriptionId);
}
