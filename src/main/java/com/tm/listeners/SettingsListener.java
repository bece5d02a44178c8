package com.tm.listeners;

/**
 * Receives an int value and the subscription id of its source.
 */
public interface SettingsListener {
    void onIntChanged(int i, int i2);
}
