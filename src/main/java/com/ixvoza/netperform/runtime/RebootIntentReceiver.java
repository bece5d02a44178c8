package com.ixvoza.netperform.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.network.ServiceTraceController;
import com.tm.prefs.PrefsKeys;
import com.tm.consent.Logger;

/**
 * A subclass of BroadcastReceiver that is triggered when the device has booted.
 * It traces the start, schedules the alarm on API level 26 and above and increments the reboot counter.
 */
public class RebootIntentReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		try
		{
			// Assumes a monitor instance already exists. If not, the resulting exception is caught
			// below and the counter is not incremented.
			Monitor.getInstance().getServiceTraceController().trace(
					ServiceTraceController.ServiceEventType.OnStartFromRebootIntent);

			// The alarm is scheduled here only on API level 26 and above.
			if (ServiceRegistry.getSdkVersion() >= 26) Monitor.getInstance().scheduleAlarm();

			// increment reboot id
			int rebootId = PrefsKeys.getRebootNumber() + 1;
			// Read-increment-write with no guard, so the stored count increases by one per handled
			// broadcast.
			PrefsKeys.setRebootNumber(rebootId);
			Logger.logInfo("REBOOT_COMPLETED", "reboot counter " + rebootId);
		}
		catch (Exception ignore)
		{
			Monitor.logError(ignore);
		}
	}
}
