/*
 * Package-private callback for a converted cell location and its subscription id.
 */
package com.tm.listeners;

import com.tm.radio.CellLocationInfo;

interface CellLocationListener {
    void onCellLocationChanged(CellLocationInfo cellLocation, int subscriptionId);
}
