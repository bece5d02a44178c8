package com.tm.monitoring;

import java.util.TreeMap;

/**
 * Callback of a QoS breakdown request; errors arrive as an empty map.
 */
public interface QOSRequestListener {
    /**
     * @param result the breakdowns keyed by timestamp
     */
    void onRequestFinished(TreeMap<Long, QOSBreakdown> result);
}
