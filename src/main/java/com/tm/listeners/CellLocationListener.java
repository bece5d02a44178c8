package com.tm.listeners;

import com.tm.radio.CellInfo2;

/**
 * Receives a cell location with the subscription id of its source.
 */
interface CellLocationListener {
    void onCellLocationChanged(CellInfo2 cellInfo2, int i);
}
