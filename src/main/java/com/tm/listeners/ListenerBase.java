package com.tm.listeners;

/**
 * Observable that starts its source when the first listener arrives and stops it when none are
 * left. Subclasses only say how to start and stop.
 */
public abstract class ListenerBase<Listener> extends ObservableBase<Listener> {

    @Override
    public void onFirstListener() {
        // Starts the source; onStop is its counterpart when the list is empty again.
        onStart();
    }

    @Override
    public void onNoListeners() {
        // Runs on every remove or clear that leaves the list empty, so onStop may run more than
        // once in a row.
        onStop();
    }

    public abstract void onStart();

    /**
     * Should be safe to repeat, since it may run again without an onStart in between.
     */
    public abstract void onStop();
}
