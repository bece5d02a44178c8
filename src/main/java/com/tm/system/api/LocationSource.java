/*
 * Declares access to last known locations, the provider list and provider state, location update
 * requests and GPS status. Location listeners and GPS status listeners each have a matching remove
 * call.
 */
package com.tm.system.api;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.List;

public interface LocationSource {
    GpsStatus getGpsStatus(GpsStatus status);
    Location getLastKnownLocation(String provider);
    List<String> getAllProviders();
    void addGpsStatusListener(GpsStatus.Listener listener);
    void removeLocationUpdates(LocationListener listener);
    void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);
    void removeGpsStatusListener(GpsStatus.Listener listener);
    boolean isProviderEnabled(String provider);
}
