/*
 * Receives cell location and signal strength updates, each tagged with the subscription id of the
 * telephony source it came from.
 */
package com.tm.listeners;

import com.tm.radio.CellLocationInfo;
import com.tm.signal.cell.CellSignalInfo;

public interface CellListener {
    void onCellLocationChanged(CellLocationInfo cellLocation, int subscriptionId);

    void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int subscriptionId);
}
