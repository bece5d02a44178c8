/*
 * Package-private callback for a converted signal reading and an int, which SignalStrengthNotifier
 * fills with the subscription id.
 */
package com.tm.listeners;

import com.tm.signal.cell.CellSignalInfo;

interface SignalStrengthListener {
    void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int i);
}
