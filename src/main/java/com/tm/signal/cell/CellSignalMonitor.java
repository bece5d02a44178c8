/*
 * Keeps the signal snapshot currently in effect, fed from two sources: whole-device readings
 * through handleSignalInfo and per-cell lists through onCellInfoUpdated. Each source passes the
 * signal level to its own NetworkTypeStats tracker. The trackers' enabled state for each network
 * generation decides which source may replace the current snapshot.
 */
package com.tm.signal.cell;

import android.telephony.CellInfo;

import com.tm.radio.NetworkConfig.NetworkGeneration;
import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.radio.CellEvent;
import com.tm.radio.CellEvent.CellEventSource;
import com.tm.signal.NetworkTypeStats;

import java.util.List;

public class CellSignalMonitor
{
    private NetworkTypeStats sscTracker = new NetworkTypeStats(true, "SSC");
    private NetworkTypeStats cicTracker = new NetworkTypeStats(false, "CIC");

    /**
     * Starts as an unknown, unavailable snapshot, so getCurrent never returns null.
     */
    private CellSignalInfo   current    = CellSignalInfo.fromDefault();

    public CellSignalInfo getCurrent()
    {
        return current;
    }

    public void handleSignalInfo(CellSignalInfo signalInfo) {
        updateTracker(signalInfo, sscTracker);

        NetworkGeneration networkClass = signalInfo.getNetwork().getGroup();
        // This is equivalent to "SSC enabled or CIC disabled" for the reading's generation. For
        // any one generation it is the exact opposite of the test in handleCellEvent, so only one
        // source updates current.
        if (sscTracker.isEnabled(networkClass) ||
            !sscTracker.isEnabled(networkClass) && !cicTracker.isEnabled(networkClass))
        {
            setCurrent(signalInfo);
        }
    }

    /**
     * All cells in one batch share a single wall-clock timestamp; a null list is ignored.
     */
    public void onCellInfoUpdated(List<CellInfo> list)
    {
        if (list == null)
        {
            return;
        }
        long timestamp = SystemStats.getCurrentTimeMillis();
        for (CellInfo cellInfo : list)
        {
            // Cells are handled in list order, so when the cell source is selected, the last cell
            // that has a signal reading wins.
            handleCellEvent(new CellEvent(timestamp, cellInfo, CellEventSource.SIGNAL_STRENGTH));
        }
    }

    private void handleCellEvent(CellEvent cellEvent)
    {
        if (cellEvent == null)
        {
            return;
        }

        CellSignalInfo cellSignalInfo = cellEvent.getSignalStrength();

        RadioNetworkType currentNetworkType = NetworkUtil.getCurrentNetworkType();
        // The generation test uses the device's current network type, not the network of the cell.
        if (cellSignalInfo != null)
        {
            updateTracker(cellSignalInfo, cicTracker);

            if (!sscTracker.isEnabled(currentNetworkType.getGroup())
                && cicTracker.isEnabled(currentNetworkType.getGroup()))
            {
                setCurrent(cellSignalInfo);
            }
        }
    }

    private void setCurrent(CellSignalInfo signalInfo)
    {
        this.current = signalInfo;
    }

    private void updateTracker(CellSignalInfo signalInfo, NetworkTypeStats tracker)
    {
        if (tracker != null)
        {
            tracker.onCellChange(signalInfo.getSignalLevel());
        }
    }
}
