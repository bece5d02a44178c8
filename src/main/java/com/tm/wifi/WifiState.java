package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.util.SparseIntArray;

import java.util.List;

/**
 * Mutable state of the last connection event, reused and reset for each transition.
 */
public class WifiState {

	String           bssid = "";
	String           ssid = null;
	NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
	long             timestamp;
	private long     rxDelta = 0;
    private long     txDelta = 0;
	int              level = 0;
	int              frequency = 0;
	int              channel = 0;
	int      			cellId = -1;
	int      			lac = -1;
	SparseIntArray   frequencyCounts = new SparseIntArray();
	int      			networkType = 0;
    

	WifiState() { }

	public void reset() {
		bssid = "";
		ssid = "";
		level = 0;
		state = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		channel = 0;
		frequencyCounts.clear();
        rxDelta = 0;
        txDelta = 0;
	}

	/**
     * Copies attributes from WifiInfo.
     *
     * @param info        connection information for the network we are connected to.
     * @param clearSsid true to keep the SSID in clear text, false to filter it.
     * @return true if the info was copied.
     */
    public boolean updateFrom(WifiInfoSnapshot info, boolean clearSsid)
    {
        if (info == null)
            return false;

        // Link speed and link details are kept in fields named channel, cellId and lac; appendInfo
        // writes them in those positions.
        channel = info.getLinkSpeed();
        bssid = info.getBssid();
        

        if (clearSsid)
            ssid = info.getSsid();
        else
        	ssid = ValueFilter.getFilteredValue(info.getSsid());
        cellId = info.getMaxSupportedRxLinkSpeedMbps();
        lac = info.getMaxSupportedTxLinkSpeedMbps();
        networkType = info.getWifiStandard();
       
        return true;
    }

    /**
     * Updates signal strength based on matching scan result for bssid. Must
     * call updateFrom to set bssid.
     *
     * @param scan the current scan results
     * @param scanTime the time when the scan results were read
     * @param connectedTime the time when we connected
     * @param clearSsid true to keep the SSID in clear text, false to filter it.
     */
	public void updateFromScan(List<ScanResult> scan, long scanTime,
			long connectedTime, boolean clearSsid) {
		/* Ignore signal strength if old or not connected */
		if (bssid == null || bssid.length() <= 0 || scan == null
				|| scanTime - connectedTime >= 5 * 60 * 1000)
			return;

		frequencyCounts.clear();
		// Counts every transmitter by frequency, but takes level and frequency only from the entry
		// matching the connected BSSID; the last match wins.
		for (ScanResult result : scan) {

			int count = frequencyCounts.get(result.frequency, 0) + 1;
			frequencyCounts.put(result.frequency, count);
			if (result.BSSID == null || !result.BSSID.equals(bssid))
				continue;

			frequency = result.frequency;
			level = result.level;
			if (clearSsid)
				ssid = result.SSID;
			else
				ssid = ValueFilter.getFilteredValue(result.SSID);
		}
	}

    void setRxDelta(long delta)
    {
        this.rxDelta = delta;
    }

    /**
     * A value outside the int range is written as "0", not truncated.
     */
    String rxDeltaString()
    {
        if (rxDelta > Integer.MAX_VALUE || rxDelta < Integer.MIN_VALUE)
            return "0";

        return Long.valueOf(rxDelta).toString();
    }

    void setTxDelta(long delta)
    {
        this.txDelta = delta;
    }

    String txDeltaString()
    {
        if (txDelta > Integer.MAX_VALUE || txDelta < Integer.MIN_VALUE)
            return "0";

        return Long.valueOf(txDelta).toString();
    }

}
