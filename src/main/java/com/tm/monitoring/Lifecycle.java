/*
 * Declares a pair of callbacks for starting and stopping a component.
 */
package com.tm.monitoring;

public interface Lifecycle {
    void onStart();

    void onStop();
}
