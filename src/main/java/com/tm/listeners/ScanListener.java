package com.tm.listeners;

/**
 * Receives the two values of a unit event plus the subscription id.
 */
public interface ScanListener {
    void onUnitChanged(int i, int i2, int i3);
}
