/*
 * Receives a wrapped service state together with an int, which ServiceStateNotifier fills with the
 * subscription id.
 */
package com.tm.listeners;

import com.tm.qos.ServiceStateInfo;

public interface ChangeListener {
    void onServiceStateChanged(ServiceStateInfo serviceStateInfo, int i);
}
