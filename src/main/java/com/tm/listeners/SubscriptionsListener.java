package com.tm.listeners;

/**
 * Callback that SubscriptionNotifier fires on each platform subscriptions change.
 */
public interface SubscriptionsListener {
    void onSubscriptionsChanged();
}
