package com.tm.location;

import android.location.Location;

import com.tm.config.NetPerformConfig;
import com.tm.monitoring.Monitor;
import com.tm.wifi.WifiCollector;

/**
 * Keeps the last location handed over by GpsLocator. With Wi-Fi scans enabled for locations in
 * the configuration, each location restarts the Wi-Fi sampling so the samples match the position.
 */
public class LocationTracker {

    private final WifiCollector wifiCollector;
    private Location lastLocation;

    public LocationTracker(WifiCollector wifiCollector, Monitor monitor) {
        this.wifiCollector = wifiCollector;
    }

    public synchronized void onLocation(Location location) {
        // A null location is ignored, so the last location and the Wi-Fi sampling stay as they
        // are.
        if (location == null) {
            return;
        }
        // Stored before the configuration check, so getLastLocation is updated even when Wi-Fi
        // scans are off.
        lastLocation = location;

        final NetPerformConfig config = Monitor.getConfiguration();
        if (wifiCollector != null && config != null && config.isWifiScanEnabled()) {
            try {
                // A failed restart is logged and does not undo the stored location.
                wifiCollector.restart();
            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
    }

    /**
     * Null until the first location arrived.
     */
    public synchronized Location getLastLocation() {
        return lastLocation;
    }
}
