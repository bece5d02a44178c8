package com.tm.listeners;

import com.tm.roaming.RoamingDetector;

/**
 * Listeners register through ListenerRegistry.register(DozeListener).
 */
public interface DozeListener {
    /**
     * Callback method for Data Roaming Changes
     *
     * @param roamingState of the device
     */
    void onSignalChanged(RoamingDetector.RoamingState roamingState);

}
