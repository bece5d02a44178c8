/*
 * Forwards cell info lists to an attached CellNotifier. On API 29 and later, attaching schedules
 * one fetch 30 seconds later. That fetch reads the cached list and either forwards it at once or,
 * when it is stale, requests a fresh list that arrives through onCellInfoChanged. The listener
 * field is the shared state: detach nulls it and cancels the pending task, so any later callbacks
 * are dropped.
 */
package com.tm.listeners.cell;

import android.os.AsyncTask;
import android.telephony.CellInfo;
import android.text.format.DateUtils;

import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.connectivity.SystemStats;
import com.tm.listeners.CellNotifier;
import com.tm.listeners.NotifierBase;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CellInfoScanner implements TelephonySource.CellInfoCallback
{
	private final TelephonySource telephony = ServiceRegistry.getTelephonyApi();

	private NotifierBase listener = null;

	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo)
	{

		// Null after detach, so a fresh list that was requested before detaching is not forwarded.
		if (listener != null)
			listener.notifyCellInfo(cellInfo);
	}

	public void attach(CellNotifier notifier)
	{
		listener = notifier;
		scheduleRefresh();
	}

	public void detach()
	{
		listener = null;
		cancelTimer();
	}

	public void scheduleRefresh( )
	{
		if  ( ServiceRegistry.getSdkVersion() >= 29) {
			scheduleTimeout();
		}
	}

	private Cancelable pendingTask;

	public void cancelTimer()
	{
		if (pendingTask != null)
			pendingTask.cancel();
	}

	private void scheduleTimeout()
	{
		//  Request CellInfo Updates with 30 seconds timeout refresh timer
		final long timeoutInSeconds = 30L;
		pendingTask = Schedulers.getEventScheduler().schedule(() -> {
			fetchCellInfo();
		}, timeoutInSeconds, TimeUnit.SECONDS);
	}

	private void fetchCellInfo()
	{
		 final long timeoutInSeconds = 30L;
		// Cached cell info is refreshed asynchronously when stale, otherwise forwarded directly.
		final List<CellInfo> allCellInfos = telephony.getAllCellInfo();
		if (isStale(allCellInfos, SystemStats.getElapsedRealtime(), timeoutInSeconds))
		{
			telephony.requestAllCellInfo(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		else if (listener != null)
		{
			listener.notifyCellInfo(allCellInfos);
		}
	}

	/**
	 * Example: currentTimestamp 100000 ms and delta 30 give a cutoff of 70000 ms. An entry stamped
	 * 65,000,000,000 ns converts to 65000 ms, which is below the cutoff, so the list is stale. A
	 * null or empty list is stale, and a single old entry makes the whole list stale.
	 */
	public static boolean isStale(List<CellInfo> cellInfos, long currentTimestamp, long delta)
	{
		if (cellInfos == null || cellInfos.size() == 0)
		{
			return true;
		}

		currentTimestamp -= delta * DateUtils.SECOND_IN_MILLIS;

		for (CellInfo cellInfo : cellInfos)
		{
			if (TimeUnit.NANOSECONDS.toMillis(cellInfo.getTimeStamp()) < currentTimestamp)
			{
				return true;
			}
		}

		return false;
	}
}
