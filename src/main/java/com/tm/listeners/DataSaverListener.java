/*
 * Single no-argument callback that asks the implementer to refresh its state.
 */
package com.tm.listeners;

public interface DataSaverListener {
    void refreshState();
}
