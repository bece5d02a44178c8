/*
 * Exposes LocationManager through LocationSource, fetching it lazily and gating most calls on
 * Monitor state. Location reads, update requests and provider checks require
 * Monitor.isNetworkAvailable. GPS status calls require the fine location permission from Monitor's
 * permission checker, and the remove calls run whenever the manager exists. A refused gate yields
 * null, false or no action rather than an exception.
 */
package com.tm.ims;

import android.Manifest;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.annotation.RequiresPermission;

import com.tm.monitoring.Monitor;
import com.tm.system.api.LocationSource;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerWrapper implements LocationSource {

	private Context context;
	private LocationManager locationManager;

	LocationManagerWrapper(Context context) {
		this.context = context;
	}

	private LocationManager getLocationManager() {
		if (locationManager == null) {
			this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	@Override
	public List<String> getAllProviders() {
		// An unavailable manager yields a new empty list rather than null.
		return (getLocationManager() != null) ? locationManager.getAllProviders() : new ArrayList<>();
	}

	@RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	@Override
	public Location getLastKnownLocation(String locationProvider) {
		// When the network check fails, the last known location is not read and null is returned.
		return (getLocationManager() != null && Monitor.isNetworkAvailable())
				? locationManager.getLastKnownLocation(locationProvider) : null;
	}

	@Override
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		// With no network available, the request is dropped without notice, so the listener
		// receives no updates.
		if (getLocationManager() != null && Monitor.isNetworkAvailable()) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	@RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	@Override
	public void addGpsStatusListener(GpsStatus.Listener listener) {
		// GPS status listeners are gated on the fine location permission instead of on network
		// availability.
		if (getLocationManager() != null && Monitor.getPermissionChecker().hasFineLocationPermission()) {
			locationManager.addGpsStatusListener(listener);
		}
	}

	@RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	@Override
	public void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (getLocationManager() != null) {
			// Removal ignores the permission check, so a listener added earlier can still be
			// removed after the permission changes.
			locationManager.removeGpsStatusListener(listener);
		}
	}

	@RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	@Override
	public void removeLocationUpdates(LocationListener listener) {
		// Location update removal is not gated, so updates requested earlier can always be removed.
		if (getLocationManager() != null) {
			locationManager.removeUpdates(listener);
		}
	}

	@Override
	public boolean isProviderEnabled(String provider) {
		// A missing manager or no network makes every provider report as disabled.
		if (getLocationManager() != null && Monitor.isNetworkAvailable()) {
			return locationManager.isProviderEnabled(provider);
		}
		return false;
	}

	@RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	@Override
	public GpsStatus getGpsStatus(GpsStatus status) {
		return (getLocationManager() != null && Monitor.getPermissionChecker().hasFineLocationPermission())
				? locationManager.getGpsStatus(status) : null;
	}
}
