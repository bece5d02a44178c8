package com.tm.listeners;

/**
 * Receives the state that PeriodicNotifier polls from the audio manager source, each time it
 * changes.
 */
public interface CallStateListener {
    /**
     * Repeated polls that return the same state cause no further call.
     */
    void onCallStateChanged(int state);
}
