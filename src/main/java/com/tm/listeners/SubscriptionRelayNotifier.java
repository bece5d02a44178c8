/*
 * Acts as a SubscriptionsListener and repeats each subscriptions change to its own
 * SubscriptionChangeListener objects while holding its lock. It holds no platform resources, so
 * its first-listener and no-listener hooks are empty.
 */
package com.tm.listeners;

import java.util.Iterator;

public class SubscriptionRelayNotifier extends ObservableBase<SubscriptionChangeListener> implements SubscriptionsListener {
    @Override
    public synchronized void onSubscriptionsChanged() {
        Iterator<SubscriptionChangeListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onSubscriptionChanged();
        }
    }

    @Override
    public void onFirstListener() {
    }

    @Override
    public void onNoListeners() {
    }
}
