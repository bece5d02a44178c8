package com.tm.listeners;

import android.content.Intent;

/**
 * Receives the uid removal broadcasts relayed by ContextNotifier: onBroadcast on the receiving
 * thread, handleIntent afterwards on the event scheduler.
 */
public interface BroadcastListener {
    /**
     * Both methods get the same intent, onBroadcast first.
     */
    void onBroadcast(Intent intent);

    void handleIntent(Intent intent);
}
