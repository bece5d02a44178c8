package com.tm.listeners;

/**
 * Receives the data activity direction and the subscription id of its source.
 */
public interface SettingsListener {
    void onDataActivityChanged(int direction, int subscriptionId);
}
