/*
 * Wraps ConnectivityManager for the ConnectivitySource interface, looking it up lazily from the
 * Context. Where the service or the needed SDK level is absent, calls return null, -1, false,
 * UNKNOWN or an empty array. Results are turned into simple values: getNetworkType reads a boolean
 * through reflection, and getConnectivityInfo maps the platform's background-restriction code onto
 * RestrictBackgroundStatus.
 */
package com.tm.ims;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.consent.ReflectionCaller;
import com.tm.monitoring.Monitor;
import com.tm.system.api.ConnectivitySource;

import java.lang.reflect.Method;

public class ConnectivityWrapper implements ConnectivitySource {

	private Context context;
	private ConnectivityManager connectivityManager;

	/**
	 * Mirrors the integer background-restriction status; getValue returns the code each constant
	 * was built with.
	 */
	public enum RestrictBackgroundStatus {
		UNKNOWN(0),
		DISABLED(1),
		WHITELISTED(2),
		ENABLED(3);

		private final int value;
		RestrictBackgroundStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any code other than 1, 2 or 3 maps to UNKNOWN, so codes of 0 and 7 both yield UNKNOWN.
		 */
		public static RestrictBackgroundStatus fromValue(int backgroundStatusValue) {
			switch (backgroundStatusValue) {
				case 1:
					return DISABLED;
				case 2:
					return WHITELISTED;
				case 3:
					return ENABLED;
				default:
					return UNKNOWN;
			}
		}
	}

	ConnectivityWrapper(Context context) {
		this.context = context;
	}

	private ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	@Override
	public NetworkInfo getActiveNetworkInfo() {
		return (getConnectivityManager() != null) ? connectivityManager.getActiveNetworkInfo() : null;
	}

	@Override
	public boolean isConnected() {
		// Reports whether the active network is metered, and false when no ConnectivityManager is
		// available.
		return (getConnectivityManager() != null) && connectivityManager.isActiveNetworkMetered();
	}

	@Override
	public int getNetworkType() {
		if (getConnectivityManager() == null) {
			return -1;
		}
		try {
			// getMobileDataEnabled is called via reflection
			Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");

			// The invoked method's Boolean becomes 1 for true and 0 for false. A missing method, a
			// failed invoke or a null result failing to unbox throws, and the method then ends in
			// the -1 below.
			return (Boolean) method.invoke(connectivityManager) ? 1 : 0;
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return -1;
	}

	@Override
	public RestrictBackgroundStatus getConnectivityInfo() {
		// Below SDK 24 the restriction status is never queried, so older devices always report
		// UNKNOWN.
		if (ServiceRegistry.getSdkVersion() < 24 || getConnectivityManager() == null) {
			return RestrictBackgroundStatus.UNKNOWN;
		}
		return RestrictBackgroundStatus.fromValue(connectivityManager.getRestrictBackgroundStatus());
	}

	@Override
	public ReflectionCaller getNetworkState() {
		if (getConnectivityManager() != null) {
			final Class<?> networkCapabilities;
			try {
				// Pairs the manager with the class named by its runtime type for ReflectionCaller;
				// any exception from this lookup is swallowed and the method returns null.
				networkCapabilities = Class.forName(connectivityManager.getClass().getName());
				if (networkCapabilities != null) {
					return new ReflectionCaller(connectivityManager, networkCapabilities);
				}
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	@Override
	public Network[] getAllNetworks() {
		if (ServiceRegistry.getSdkVersion() >= 21) {
			return getConnectivityManager().getAllNetworks();
		}
		return new Network[] {};
	}

	@Override
	public LinkProperties getLinkProperties(Network network) {
		if (ServiceRegistry.getSdkVersion() >= 21) {
			return getConnectivityManager().getLinkProperties(network);
		}
		return null;
	}

	@Override
	public NetworkInfo getNetworkInfo(Network network) {
		if (ServiceRegistry.getSdkVersion() >= 21) {
			return getConnectivityManager().getNetworkInfo(network);
		}
		return null;
	}

	@Override
	public NetworkCapabilities getNetworkCapabilities(Network network) {
		// A null network also yields null, without calling the manager.
		if (ServiceRegistry.getSdkVersion() >= 21 && network != null) {
			return getConnectivityManager().getNetworkCapabilities(network);
		}
		return null;
	}

	@Override
	public Network getActiveNetwork() {
		if (ServiceRegistry.getSdkVersion() >= 23) {
			return getConnectivityManager().getActiveNetwork();
		}
		return null;
	}

	@Override
	public void registerNetworkCallback(ConnectivityManager.NetworkCallback callback) {
		// Registers for the default network only. Below SDK 24, registration and unregistration
		// are both skipped.
		if (ServiceRegistry.getSdkVersion() >= 24 && getConnectivityManager() != null) {
			getConnectivityManager().registerDefaultNetworkCallback(callback);
		}
	}

	@Override
	public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
		if (ServiceRegistry.getSdkVersion() >= 24 && getConnectivityManager() != null) {
			getConnectivityManager().unregisterNetworkCallback(callback);
		}
	}
}
