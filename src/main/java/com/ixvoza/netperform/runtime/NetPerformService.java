/*
 * An Android sticky service that passes each of its lifecycle callbacks to the monitor's service
 * trace controller when a monitor instance exists, and shuts the monitor down when destroyed.
 * Static state holds the most recently constructed instance, which lets getApplicationFromService
 * reach the Application, and records whether a carrier-service bind is active. The static start
 * and bind helpers start or bind it with an explicit intent.
 */
package com.ixvoza.netperform.runtime;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.tm.monitoring.Monitor;
import com.tm.network.ServiceTraceController;

/**
 * Sticky service that passes its lifecycle events to the monitor's service trace controller. It
 * also tracks binds from the carrier service.
 */
public class NetPerformService extends Service
{

	/**
	 * The callbacks do nothing; the object exists only so bindService has a connection, and
	 * BIND_AUTO_CREATE creates the service if needed.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	/**
	 * Changed only by intents whose action is the carrier-service action; other binds and unbinds
	 * leave it as it is.
	 */
	private static boolean carrierServiceBound;
	private static NetPerformService instance;

	public NetPerformService()
	{
		// Each construction overwrites the previous value, and onDestroy does not reset it.
		instance = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		reportLifecycle(ServiceTraceController.ServiceEventType.OnCreate);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		reportLifecycle(ServiceTraceController.ServiceEventType.OnStartCommand);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (isCarrierServiceIntent(intent))
			carrierServiceBound = true;
		// A new plain Binder with no interface is returned on every bind.
		return new Binder();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		if (isCarrierServiceIntent(intent))
			carrierServiceBound = false;
		return super.onUnbind(intent);
	}

	private static boolean isCarrierServiceIntent(Intent intent)
	{
		return intent.getAction() != null && intent.getAction().equals("android.service.carrier.CarrierService");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		reportLifecycle(ServiceTraceController.ServiceEventType.OnDestroy);
		// Runs after the trace, so the OnDestroy event is recorded before the monitor shuts down.
		if (Monitor.getInstance() != null)
			Monitor.getInstance().shutdown();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		reportLifecycle(ServiceTraceController.ServiceEventType.OnLowMemory);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		reportLifecycle(ServiceTraceController.ServiceEventType.OnTaskRemoved);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		if (Monitor.getInstance() != null && Monitor.getProfileStats() != null)
			Monitor.getProfileStats().incrementMemoryPressureCount();

		// The trim level goes into the trace info as text, for example 15 becomes "15".
		reportLifecycle(ServiceTraceController.ServiceEventType.OnTrimMemory, Integer.toString(level));
	}

	private void reportLifecycle(ServiceTraceController.ServiceEventType type)
	{
		// Events without detail are traced with an empty info string.
		reportLifecycle(type, "");
	}

	private void reportLifecycle(ServiceTraceController.ServiceEventType type, String info)
	{
		// Without a monitor instance the event is dropped.
		if (Monitor.getInstance() != null)
			Monitor.getInstance().getServiceTraceController().trace(type, info);
	}

	public static void start(Context context)
	{
		context.startService(new Intent(context, NetPerformService.class));
	}

	public static void bind(Context context)
	{
		context.bindService(new Intent(context, NetPerformService.class), serviceConnection,
				BIND_AUTO_CREATE);
	}

	public static boolean isCarrierServiceBound()
	{
		return carrierServiceBound;
	}

	public static Application getApplicationFromService()
	{
		NetPerformService service = instance;
		// Null until a service instance has been constructed.
		return service != null ? service.getApplication() : null;
	}
}
