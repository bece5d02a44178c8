/*
 * Keeps a duplicate-free, lock-guarded listener list and calls onFirstListener and onNoListeners
 * as it fills and empties, so subclasses can start and stop their event source on demand.
 */
package com.tm.listeners;

import java.util.ArrayList;
import java.util.List;

public abstract class ObservableBase<Listener> implements Observable<Listener> {
    String tag = "RO.OBSERVABLE." + this.getClass().getSimpleName();
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized void add(Listener listener) {
        if (listener == null) {
            return;
        }
        // The hook fires whenever the list is empty on entry, before the new listener is stored; a
        // null listener returns before reaching it.
        if (listenerCount() == 0) {
            onFirstListener();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void remove(Listener listener) {
        listeners.remove(listener);
        // Also fires when an absent listener is removed from an empty list; clear below calls
        // onNoListeners even if nothing was held.
        if (listenerCount() == 0) {
            onNoListeners();
        }
    }

    @Override
    public synchronized void clear() {
        listeners.clear();
        onNoListeners();
    }

    public synchronized int listenerCount() {
        return listeners.size();
    }

    @Override
    public synchronized List<Listener> getListeners() {
        // Returns a copy, so callers can loop over it while listeners are added or removed.
        return new ArrayList<>(listeners);
    }

    public abstract void onFirstListener();

    public abstract void onNoListeners();
}
