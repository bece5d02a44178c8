package com.tm.connectivity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.LocationSource;
import com.tm.system.api.TelephonySource;

import java.util.List;

public class LocationUtil {

	/**
	 * @return the provider type code of the location (unknown, network, gps, passive, fused or undefined)
	 */
	public static byte getProviderType(Location pLocation) {
		// A missing provider name maps to 1, distinct from 0 for an unrecognised name.
		if (pLocation.getProvider() == null) {
			return 1;
		}
		if (pLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			return 2;
		}
		if (pLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			return 3;
		}
		if (pLocation.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
			return 4;
		}
		if (pLocation.getProvider().equals("fused")) {
			return 5;
		}
		return 0;
	}

	/**
	 * @return the country code for the current position, falling back to the telephony service; null if not found
	 */
	public static String getCountryCode() {
		String result = null;
		Location position = getBestLocation();
		if (position != null) {
			double lat = position.getLatitude();
			double log = position.getLongitude();
			try {
				// Geocoder lookups can throw or return nothing; both leave the result null so the
				// fallback runs.
				Geocoder geoCoder = new Geocoder(Monitor.getContext());
				List<Address> addresses = geoCoder.getFromLocation(lat, log, 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					if (address != null) {
						result = address.getCountryCode();
					}
				}
			} catch (Exception ignore) {
				// Ok, Geocoder does not Work
			}
		}
		// Falls back to the network country when no position is known or geocoding fails or yields
		// no code.
		if (result == null) {
			try {
				TelephonySource telService = ServiceRegistry.getTelephonyApi();
				if (telService != null) {
					result = telService.getNetworkCountryIso();
				}
			} catch (Exception e){
				Monitor.logError(e);
			}
		}
		return result;
	}

	public static Location getBestLocation() {
		Location result = null;
		PermissionModule permissionModule = Monitor.getPermissionModule();
		// Without any enabled positioning source no location is returned, even if one is cached.
		if (permissionModule.isLocationGps() || permissionModule.isLocationCell() || permissionModule.isLocationWifi()) {
			// gps, network or passive positioning is available
			// search for last best known location
			Location gpsLocation = Monitor.getInstance().getLocationTracker().getLastLocation();
			Location location = findLatestLocation();
			// On a tie or failed comparison the provider-derived location is preferred over the
			// session's last location.
			if (isBetterLocation(gpsLocation, location)) {
				result = gpsLocation;
			} else {
				result = location;
			}
		}
		return result;
	}

	public static long getLocationAgeSeconds(final Location location) {
		if (location == null) {
			return 0L;
		}
		// Absolute difference, so a fix timestamped after the current time still yields a positive
		// age; a null location reports 0.
		return Math.abs(SystemStats.getCurrentTimeMillis() - location.getTime()) / 1000;
	}

	private static Location findLatestLocation() {
		LocationSource locApi = ServiceRegistry.getLocationApi();
		if (locApi == null) {
			return null;
		}
		Location bestLocation = null;
		List<String> providers = locApi.getAllProviders();
		for (String provider : providers) {
			try {
				Location newLocation = locApi.getLastKnownLocation(provider);
				if (newLocation != null && isProviderUsable(newLocation.getProvider())) {
					// Keeps the most recent usable fix across all providers; a failing provider is
					// logged and skipped.
					if (bestLocation == null || newLocation.getTime() > bestLocation.getTime()) {
						bestLocation = newLocation;
					}
				}
			} catch (Exception e){
				Monitor.logError(e);
			}
		}
		return bestLocation;
	}

	public static boolean isProviderUsable(String provider) {
		PermissionModule permissionModule = Monitor.getPermissionModule();
		Boolean isGpsEnabled = permissionModule.isLocationGps();
		Boolean isNetworkEnabled = permissionModule.isLocationCell();

		// A passive or unnamed provider is usable when either GPS or network location is on.
		if (provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			return (isGpsEnabled || isNetworkEnabled);
		}

		if (provider.equals(LocationManager.GPS_PROVIDER) && !isGpsEnabled) {
			return false;
		}

		// Providers other than GPS and network are always accepted.
		return !(provider.equals(LocationManager.NETWORK_PROVIDER) && !isNetworkEnabled);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location             The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return  true if the new Location is better than the current Location fix
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		
		// Null readings decide the result before any field is read; a present reading always beats
		// a missing one.
		if (location == null && currentBestLocation == null) {
			return false;
		}

		if (location != null && currentBestLocation == null) {
			return true;
		}

		if (location == null) {
			return false;
		}

		long timeDelta;
		float accuracy;
		float currentAccuracy;
		boolean hasValidAccuracy;
		boolean currentHasValidAccuracy;
		try {
			// Check whether the new location fix is newer or older
			timeDelta = location.getTime() - currentBestLocation.getTime();
			// More than two minutes newer wins outright, whatever the accuracy.
			if (timeDelta > 120000) {
				return true;
				// If the new location is more than two minutes older, it must be worse
			} else if (timeDelta < -120000) {
				return false;
			}

			// Check whether the locations carry a usable accuracy
			accuracy = location.getAccuracy();
			currentAccuracy = currentBestLocation.getAccuracy();
			// A reported accuracy of zero or less is treated as absent.
			hasValidAccuracy = location.hasAccuracy() && accuracy > 0.0F;
			currentHasValidAccuracy = currentBestLocation.hasAccuracy() && currentAccuracy > 0.0F;
		} catch (Exception e){
			Monitor.logError(e);
			return false;
		}

		// With no usable accuracy on either side, only recency decides; equal times return false.
		if (!hasValidAccuracy && !currentHasValidAccuracy) {
			return timeDelta > 0;
		}
		if (hasValidAccuracy && !currentHasValidAccuracy) {
			return true;
		}
		if (!hasValidAccuracy) {
			return false;
		}

		// A smaller accuracy radius is better, so a new accuracy of 10 against 20 gives -10 and is
		// better.
		int accuracyDelta = (int) (accuracy - currentAccuracy);
		if (accuracyDelta < 0) {
			return true;
		}
		// The int cast truncates toward zero, so any difference between -1 and 1 counts as equal
		// accuracy and the newer fix wins.
		return accuracyDelta == 0 && timeDelta > 0;
	}

}
