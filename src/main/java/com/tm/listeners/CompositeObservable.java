/*
 * Fans one listener set out over one observer per active SIM subscription, so a caller registers
 * once and hears from every subscription. The factory builds each observer from the telephony
 * source for a subscription id; add, remove and clear are forwarded to all of them, and
 * getListeners merges their lists. On a subscription change the observers are cleared, rebuilt for
 * the new subscription list and given back the listeners they held. Every method runs under the
 * instance lock, so a rebuild cannot interleave with an add or remove.
 */
package com.tm.listeners;

import com.tm.sim.SimInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Combines listeners of multiple observables into a single observable.
 */
public class CompositeObservable<Observer extends Observable<Listener>, Listener> implements Observable<Listener>, SubscriptionChangeListener {
    private final List<Observer> observers = new ArrayList<>();
    private final ObserverFactory<Observer> factory;

    /**
     * Builds the observer for a single subscription's telephony source; called once per active
     * subscription on each build.
     */
    interface ObserverFactory<O> {
        O create(TelephonySource telephony);
    }

    CompositeObservable(ObserverFactory<Observer> factory, ListenerRegistry registry) {
        this.factory = factory;
        // The composite subscribes to subscription changes only after its first set of observers
        // exists.
        initObservers();
        registry.register(this);
    }

    private synchronized void initObservers() {
        createObservers(factory, ServiceRegistry.getSubscriptionApi().getActiveSubscriptions());
    }

    private synchronized void createObservers(ObserverFactory<Observer> factory, List<SimInfo> simInfoList) {
        for (SimInfo simInfo : simInfoList) {
            Observer cr = factory.create(ServiceRegistry.getTelephonyApi().getTelephonyForSlot(simInfo.getSubscriptionId()));
            observers.add(cr);
        }
    }

    @Override
    public synchronized void add(Listener listener) {
        for (Observer observer : observers) {
            observer.add(listener);
        }
    }

    @Override
    public synchronized void remove(Listener listener) {
        for (Observer observer : observers) {
            observer.remove(listener);
        }
    }

    @Override
    public synchronized void clear() {
        for (Observer observer : observers) {
            observer.clear();
        }
    }

    @Override
    public synchronized List<Listener> getListeners() {
        // A listener added through the composite sits in every observer; the set collapses those
        // copies to one, and the returned list has no fixed order.
        Set<Listener> listeners = new HashSet<>();
        for (Observer observer : observers) {
            listeners.addAll(observer.getListeners());
        }
        return new ArrayList(listeners);
    }

    @Override
    public void onSubscriptionChanged() {
        // Re-create observers with the new list of subscriptions;
        synchronized (this) {
            // Listeners are captured before clear, because clear empties each observer and runs
            // its own no-listeners handling; the captured list is then added to the newly built
            // observers.
            List<Listener> registeredListeners = this.getListeners();
            clear();
            observers.clear();
            createObservers(factory, ServiceRegistry.getSubscriptionApi().getActiveSubscriptions());
            // Register existing listeners with the newly created observers
            for (Listener listener : registeredListeners) {
                add(listener);
            }
        }
    }
}
