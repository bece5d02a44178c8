/*
 * Captures one interval spent at a single signal level, together with the active network type and
 * a key for the serving cell. Each construction or cell update re-reads the connectivity service,
 * sets start and end to the current time and recomputes the cell key, flagging when it differs
 * from the previous key; the caller closes the interval later with setEndTime. Two elements are
 * equal only when both carry a non-empty cell key, the keys match and the network types match, so
 * they can group intervals per cell and network in a map.
 */
package com.tm.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.radio.CellLocationInfo;
import com.tm.connectivity.SystemStats;
import com.tm.consent.CellState;
import com.tm.consent.Logger;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ConnectivitySource;

/**
 * Class to hold a single element of the signal histogram.
 */
public class SignalHistogramElement {

    private final String logTag = "RO.SignalStrengthHistogramElement";

    private String cellKey;
    private int networkType;
    private String networkTypeName;
    private CellSignalInfo signalStrength;
    private long startTime;
    private long endTime;
    private ConnectivitySource networkMonitor;
    private boolean servingCellChanged = false;

    /**
     * Creates an element for the given signal level, starting now.
     *
     * @param level signal level of the new element
     */
    SignalHistogramElement(CellSignalInfo level) {
        super();
        this.signalStrength = level;
        refresh(null);
    }

    SignalHistogramElement() {
        this(CellSignalInfo.fromDefault());
    }

    void updateCellInfo(CellLocationInfo cellLocation) {
        refresh(cellLocation);
    }

    /**
     * Restarts the interval: both timestamps are set to now, so time gathered before is dropped,
     * and callers must record the element before calling updateCellInfo.
     */
    private void refresh(CellLocationInfo cellLocation) {
        networkMonitor = ServiceRegistry.getConnectivityApi();
        updateNetworkInfo();
        startTime = SystemStats.getCurrentTimeMillis();
        endTime = startTime;
        cellKey = computeCellKey(cellLocation);
    }

    public void setSignalStrength(CellSignalInfo signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * Stop the element by saving the end time.
     *
     * @param endTime end time of the current element
     */
    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    String getCellKey() {
        return cellKey;
    }

    boolean isServingCellChanged() {
        return servingCellChanged;
    }


    /**
     * Assembles the cell key from the given cell location, or from the current serving cell
     * if none is given, and flags whether the serving cell changed.
     */
    private String computeCellKey(CellLocationInfo cellLocation) {
        // The flag is reset first, so it reports only a change found by this call; on the first
        // computation cellKey is still null and the flag stays false.
        servingCellChanged = false;
        String computedCellKey;

        if (cellLocation == null) {
            computedCellKey = CellState.currentCellKey();
        } else {
            computedCellKey = CellState.buildCellKey(cellLocation.getCellLocation(), cellLocation.getNetwork().getName(), cellLocation.getOperator().getMcc());
        }
        Logger.logInfo(logTag, "updateCellNwTypeHash: " + computedCellKey);

        //only positive when a previous cell key exists and differs from the new one
        if (cellKey != null && !computedCellKey.equals(cellKey)) {
            servingCellChanged = true;
        }

        return computedCellKey;
    }

    public CellSignalInfo getSignalStrength() {
        return signalStrength;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    /**
     * Returns duration in seconds
     */
    public int getDurationSeconds() {
        // Rounds the millisecond span to the nearest second, e.g. start 1000 and end 3600 gives
        // 2.6 s, reported as 3; an element that was never closed reports 0.
        return (int) Math.round((endTime - startTime) / 1000.0);
    }

    public int getNetworkType() {
        return networkType;
    }

    String getNetworkTypeName() {
        return networkTypeName;
    }

    private void updateNetworkInfo() {
        networkType = -1;
        networkTypeName = "off";

        if (null == networkMonitor)
            return;

        NetworkInfo actNwInfo = networkMonitor.getActiveNetworkInfo();
        if (null != actNwInfo) {
            if (actNwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                this.networkType = ConnectivityManager.TYPE_MOBILE;
                this.networkTypeName = "mobile";
            } else if (actNwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                this.networkType = ConnectivityManager.TYPE_WIFI;
                this.networkTypeName = "wifi";
            }
            // Every active network gets a suffix: " LTE" when the subtype name equals LTE after
            // trimming and upper-casing, " GSM" otherwise; e.g. mobile with subtype lte yields
            // "mobile LTE", and a type that is neither mobile nor wifi yields "off GSM".
            this.networkTypeName += actNwInfo.getSubtypeName().trim().toUpperCase().equals("LTE") ? " LTE" : " GSM";
        }

        // An unavailable signal resets the name to "off" but keeps the network type number.
        if (signalStrength != null && signalStrength.isUnavailable()) {
            networkTypeName = "off";
        }
    }

    @Override
    public boolean equals(Object comp) {
        if (comp == null) {
            return false;
        }

        if (comp == this) {
            return true;
        }

        SignalHistogramElement other = (SignalHistogramElement) comp;
        // A missing or empty key on either side makes two distinct elements unequal, whatever
        // their other fields hold.
        return ((cellKey != null && !cellKey.isEmpty()) && (other.cellKey != null && !other.cellKey.isEmpty())) && cellKey.equals(other.cellKey) && (networkType == other.networkType);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal elements share cell key and network type, so their sums match.
        return ((cellKey != null) ? cellKey.hashCode() : 0) + networkType;
    }
}
