package com.tm.system.api;

/**
 * Holds an integer state updated together with an event and a signal.
 */
public interface ValueSource {
    int getState();

    void setState(int state, int event, int signal);
}
