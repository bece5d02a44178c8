package com.tm.listeners;

import android.content.Intent;

/**
 * Receives each battery change broadcast unchanged.
 */
public interface IntentListener {
    /**
     * The listener reads the values from the intent's extras; nothing is extracted beforehand.
     */
    void onBatteryIntent(Intent intent);
}
