/*
 * Forwards the platform's subscriptions-changed callback to SubscriptionsListener objects. The
 * platform listener is created in the constructor on SDK 22 and up, added to the subscription api
 * in onFirstListener and removed in onNoListeners. Below SDK 22 the field stays null, and the SDK
 * checks skip both of those steps.
 */
package com.tm.listeners;

import android.telephony.SubscriptionManager;

import com.tm.ims.ServiceRegistry;
import com.tm.system.api.SubscriptionSource;

import java.util.Iterator;

public class SubscriptionNotifier extends ObservableBase<SubscriptionsListener> {
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener;

    SubscriptionNotifier() {
        // OnSubscriptionsChangedListener exists only from SDK 22, so it is not created below that.
        if (ServiceRegistry.getSdkVersion() < 22) {
            return;
        }
        this.subscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
                notifySubscriptionsChanged();
            }
        };
    }

    private void registerSubscriptionListener() {
        // The bound "> 21" matches the constructor's "< 22" check, so registration happens only
        // when the listener exists.
        if (ServiceRegistry.getSdkVersion() > 21) {
            SubscriptionSource subscriptionApi = ServiceRegistry.getSubscriptionApi();
            if (subscriptionApi != null) {
                // With no subscription api nothing is registered, and listeners never hear of changes.
                subscriptionApi.addSubscriptionListener(this.subscriptionsChangedListener);
            }
        }
    }

    private void unregisterSubscriptionListener() {
        if (ServiceRegistry.getSdkVersion() > 21) {
            SubscriptionSource subscriptionApi = ServiceRegistry.getSubscriptionApi();
            if (subscriptionApi != null) {
                subscriptionApi.removeSubscriptionListener(this.subscriptionsChangedListener);
            }
        }
    }

    @Override
    public void onFirstListener() {
        registerSubscriptionListener();
    }

    @Override
    public void onNoListeners() {
        unregisterSubscriptionListener();
    }

    /**
     * Each listener gets a plain call with no details of what changed.
     */
    protected void notifySubscriptionsChanged() {
        Iterator<SubscriptionsListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onSubscriptionsChanged();
        }
    }
}
