package com.tm.listeners;

import com.tm.radio.CellInfo2;
import com.tm.signal.cell.CellSignalInfo;

/**
 * Receives signal and location events, each with its subscription id.
 */
public interface CellListener {
    void onCellLocationChanged(CellInfo2 cellInfo2, int i);

    void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int i);
}
