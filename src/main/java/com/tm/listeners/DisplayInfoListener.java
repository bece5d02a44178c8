package com.tm.listeners;

import com.tm.qos.NPTelephonyDisplayInfo;

/**
 * Receives the telephony display info (network type and override type) with the subscription id
 * of its source.
 */
public interface DisplayInfoListener {
    /**
     * Called for each display info event, once per registered listener.
     */
    void onDisplayInfoChanged(NPTelephonyDisplayInfo telephonyDisplayInfo, int subscriptionId);
}
