package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.async.Schedulers;
import com.tm.monitoring.Monitor;

/**
 * Relays uid removal broadcasts: each listener gets onBroadcast at once and handleIntent later on
 * the event scheduler, off the receive callback.
 */
public class ContextNotifier extends ReceiverNotifier<BroadcastListener> {

    ContextNotifier(Context context) {
        super(context);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Other actions are ignored; failures are logged.
        try {
            if (intent == null || !Intent.ACTION_UID_REMOVED.equals(intent.getAction())) {
                return;
            }
            for (BroadcastListener listener : getListeners()) {
                listener.onBroadcast(intent);
            }
            Schedulers.getEventScheduler().execute(() -> dispatchIntent(intent));
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    private void dispatchIntent(Intent intent) {
        for (BroadcastListener listener : getListeners()) {
            listener.handleIntent(intent);
        }
    }

    @Override
    public void onFirstListener() {
        registerReceiver(new IntentFilter(Intent.ACTION_UID_REMOVED));
    }

    @Override
    public void onNoListeners() {
        unregisterReceiver();
    }
}
