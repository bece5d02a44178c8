/*
 * Base class for notifiers fed by broadcasts. One BroadcastReceiver per instance forwards every
 * intent to the subclass's onReceive, and subclasses register it with their own filter and
 * unregister it through the helpers here.
 */
package com.tm.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract class ReceiverNotifier<Listener> extends ObservableBase<Listener> {
    /**
     * A separate inner receiver is used because this class already extends ObservableBase and
     * cannot also extend BroadcastReceiver.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReceiverNotifier.this.onReceive(context, intent);
        }
    };
    protected Context context;

    public abstract void onReceive(Context context, Intent intent);

    ReceiverNotifier(Context context) {
        this.context = context;
    }

    void registerReceiver(IntentFilter filter) {
        // Nothing is registered without both a filter and a context.
        if (filter != null && this.context != null) {
            this.context.registerReceiver(this.receiver, filter);
        }
    }

    void unregisterReceiver() {
        // Android throws IllegalArgumentException for a receiver that is not registered. It is
        // swallowed, so a second call, or a call before registration, does nothing.
        try {
            if (this.context != null) {
                this.context.unregisterReceiver(this.receiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }
}
