/*
 * Caches the platform's restrict-background (data saver) state. The constructor registers this
 * object with the monitor's listener registry and then reads the state once; refreshState, the
 * listener callback, reads it again into the cached field. isActive combines the cached state with
 * current connectivity, while isDataSaverEnabled queries the connectivity API directly and skips
 * the cache. Below API level N every method returns false or leaves the state untouched.
 */
package com.tm.network;

import android.os.Build;

import com.tm.ims.ConnectivityWrapper;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ConnectivitySource;
import com.tm.listeners.DataSaverListener;
import com.tm.monitoring.Monitor;

public class DataSaverStatus implements DataSaverListener
{

	/**
	 * Stays UNKNOWN below API level N, or while the connectivity API is null.
	 */
	private ConnectivityWrapper.RestrictBackgroundStatus state =
			ConnectivityWrapper.RestrictBackgroundStatus.UNKNOWN;

	public DataSaverStatus()
	{
		registerListener();
		refreshState();
	}

	private void registerListener()
	{
		Monitor.getInstance().getListenerRegistry().register(this);
	}

	public int getStateCode()
	{
		// Gives UNKNOWN's code until a refreshState call succeeds.
		return state.getValue();
	}

	public boolean isActive()
	{
		try
		{
			if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N)
			{
				return false;
			}

			// If the connectivity API is null, this call throws; the exception is caught and
			// logged, and the method returns false.
			boolean isConnected = ServiceRegistry.getConnectivityApi().isConnected();

			return (isConnected && state == ConnectivityWrapper.RestrictBackgroundStatus.ENABLED);
		}
		catch (Exception e)
		{
			Monitor.logError(e);
			return false;
		}
	}

	public boolean isDataSaverEnabled()
	{
		try
		{
			if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N)
			{
				return false;
			}

			ConnectivitySource connectivityApi = ServiceRegistry.getConnectivityApi();

			if (connectivityApi != null)
			{
				// Returns the current restrict-background state as read from the connectivity API.
				return connectivityApi.getConnectivityInfo() == ConnectivityWrapper.RestrictBackgroundStatus.ENABLED;
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}

		return false;
	}

	@Override
	public void refreshState()
	{
		try
		{
			if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N)
			{
				return;
			}

			ConnectivitySource connectivityApi = ServiceRegistry.getConnectivityApi();

			if (connectivityApi != null)
			{
				// When the read throws, the previously cached state is kept.
				this.state = connectivityApi.getConnectivityInfo();
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}
	}
}
