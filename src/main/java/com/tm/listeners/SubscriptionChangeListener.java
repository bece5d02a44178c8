package com.tm.listeners;

/**
 * No-argument callback that SubscriptionRelayNotifier calls for each subscription change.
 */
public interface SubscriptionChangeListener {
    void onSubscriptionChanged();
}
