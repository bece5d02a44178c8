/*
 * Relays battery-changed broadcasts to IntentListener objects. onFirstListener registers a
 * receiver for that one action, onReceive passes the intent unchanged to every listener, and
 * onNoListeners unregisters the receiver.
 */
package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.Monitor;

import java.util.Iterator;

public class BatteryIntentNotifier extends ReceiverNotifier<IntentListener> {
    BatteryIntentNotifier(Context context) {
        super(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                // A null action makes this comparison throw, and the exception is logged. Any
                // other action is dropped.
                if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                    notifyBatteryIntent(intent);
                }
            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
    }

    @Override
    public void onFirstListener() {
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action checked in onReceive.
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        registerReceiver(intentFilter);
    }

    @Override
    public void onNoListeners() {
        unregisterReceiver();
    }

    /**
     * Holds this notifier's lock while it walks the listener set.
     */
    private synchronized void notifyBatteryIntent(Intent intent) {
        Iterator<IntentListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onBatteryIntent(intent);
        }
    }
}
