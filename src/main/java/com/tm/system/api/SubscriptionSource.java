/*
 * Declares SIM slot and subscription counts, the default subscription id, and active subscriptions
 * as SimInfo. It also declares registration and removal of subscription change listeners.
 */
package com.tm.system.api;

import android.telephony.SubscriptionManager;

import com.tm.sim.SimInfo;

import java.util.List;

public interface SubscriptionSource {
    int getSlotCount();
    int getSubscriptionCount();
    int getDefaultSubscriptionId();
    List<SimInfo> getActiveSubscriptions();
    void addSubscriptionListener(final SubscriptionManager.OnSubscriptionsChangedListener listener);
    void removeSubscriptionListener(final SubscriptionManager.OnSubscriptionsChangedListener listener);
}
