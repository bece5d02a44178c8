package com.tm.heartbeat;

import com.tm.diagnostics.TxFlags;

/**
 * The heartbeat state that HeartBeatPrefs saves and loads. Timestamps are wall-clock times in
 * milliseconds, 0 when unset.
 */
class HeartBeatInfo
{
    long activationTs = 0;
    long deactivationTs = 0;
    long lastTransmissionTs = 0;
    String lastTransmissionResponse = "";
    HeartBeatMonitor.HeartBeatState heartBeatState = HeartBeatMonitor.HeartBeatState.INACTIVE;

    /**
     * The extra info of a heartbeat upload carries the heartbeat state as its message number.
     */
    TxFlags toExtraInfo()
    {
        return new TxFlags( heartBeatState.ordinal(), 0 );
    }
}
