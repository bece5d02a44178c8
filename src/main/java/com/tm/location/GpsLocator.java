/*
 * Requests location updates from the network and GPS providers, keeps the latest usable location
 * and forwards it to the monitor's LocationTracker. requestUpdates picks providers from a bit mask
 * and records whether GPS is in play; onLocationChanged then decides after each location whether
 * to stop listening. requestProvider starts one named provider after clearing the stored location,
 * and stopUpdates removes this listener through the location API.
 */
package com.tm.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.connectivity.LocationUtil;
import com.tm.connectivity.NetworkUtil;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.LocationSource;

public class GpsLocator implements LocationListener {

    private Location lastLocation;
    private boolean usingGps;
    private final int flagNetwork = 1;
    private final int flagGps = 2;

    public Location getLastLocation() {
        return lastLocation;
    }

    public void requestUpdates(int provider) {
        try {
            LocationSource service = ServiceRegistry.getLocationApi();
            // Bit 2 asks for GPS and bit 1 for network; provider 3 asks for both, and a provider
            // that is disabled is skipped.
            boolean wantToUseGps = (provider & flagGps) != 0;
            boolean wantToUseNetwork = (provider & flagNetwork) != 0;
            boolean gpsActive = false;
            boolean networkActive = false;
            if (wantToUseNetwork && service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkActive = true;
            }
            if (wantToUseGps && service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsActive = true;
            }
            // With network available and Wi-Fi connected, GPS is dropped; for provider 3 with both
            // enabled on Wi-Fi, only network updates start and usingGps is false.
            if (networkActive && NetworkUtil.isWifiConnected()) {
                gpsActive = false;
            }
            usingGps = gpsActive;
            if (networkActive)
                service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            if (gpsActive)
                service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public void requestProvider(String provider) {
        // Clears the old location so getLastLocation returns only one from this request; usingGps
        // keeps whatever requestUpdates last set.
        lastLocation = null;
        try {
            LocationSource service = ServiceRegistry.getLocationApi();
            if (service.isProviderEnabled(provider)) {
                service.requestLocationUpdates(provider, 0, 0, this);
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public void stopUpdates() {
        try {
            ServiceRegistry.getLocationApi().removeLocationUpdates(this);
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    //== callbacks ==
    @Override
    public void onLocationChanged(Location location) {
        try {
            // Updates stop on the first location unless GPS was requested and this one came from
            // the network; then they stop only when its accuracy is 100 m or better. A network
            // location of 150 m keeps listening so GPS can still deliver.
            if (!usingGps || location == null || !LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                // Not waiting for GPS, or this is not a network location
                stopUpdates();
            } else {
                // We have a network location and are using GPS
                if (location.hasAccuracy() && location.getAccuracy() <= 100) {
                    stopUpdates();
                }
            }
            // A location that stopped updates is still stored and forwarded, provided its provider
            // passes LocationUtil.isProviderUsable.
            if (location != null && LocationUtil.isProviderUsable(location.getProvider())) {
                lastLocation = location;
                TelemetryMonitor monitor = Monitor.getMonitorComponent();
                if (monitor != null) {
                    LocationTracker tracker = monitor.getLocationTracker();
                    if (tracker != null) {
                        tracker.onLocation(location);
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
