/*
 * Relays the system broadcast that the background data restriction setting changed to every
 * registered DataSaverListener by calling its refreshState. The receiver is registered when the
 * first listener arrives, but only if the permission module reports isExtData. It is unregistered
 * when the last listener leaves.
 */
package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tm.monitoring.Monitor;

public class RestrictBackgroundReceiver extends ReceiverNotifier<DataSaverListener>
{

	RestrictBackgroundReceiver(Context context)
	{
		super(context);
		tag += getClass().getName();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		try
		{
			final String action = intent.getAction();

			switch (action)
			{
			case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
				handleRestrictChange();
				break;
			default:
				break;
			}
		} catch (Exception e)
		{
			// Exceptions, including ones thrown by a listener's refreshState, are logged here and
			// never reach the broadcast system.
			Monitor.logError(e);
		}
	}

	@Override
	public void onFirstListener()
	{
		// Nothing is registered when data saver tracking is off, so listeners then never get
		// refreshState.
		if (Monitor.getPermissionModule().isExtData())
		{
			registerReceiver(new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
		}
	}

	@Override
	public void onNoListeners()
	{
		unregisterReceiver();
	}

	private synchronized
	void handleRestrictChange()
	{
		for (DataSaverListener l : getListeners())
		{
			l.refreshState();
		}
	}
}
