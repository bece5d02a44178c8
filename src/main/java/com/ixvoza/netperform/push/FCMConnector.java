package com.ixvoza.netperform.push;

import com.tm.monitoring.Monitor;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushPreferences;
import com.tm.tasklog.ReportExtras;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

/**
 * This class provides a convenience handler that allows the app to forward FCM push messages to the NetPerform SDK.
 */
public class FCMConnector
{

	/**
	 * One handler shared by all calls, since the connector only has static methods.
	 */
	private static final PushMessageHandler dispatcher = new PushMessageHandler();

	/**
	 * Notifies the SDK about a new FCM instance id.<br>
	 * The instance id is only taken over if monitoring is active and the id is neither null nor empty.
	 *
	 * @param pInstanceId the new FCM instance id
	 * @return true if the instance id was taken over, false otherwise
	 */
	public static boolean updateInstanceId(String pInstanceId)
	{
		// Returns early when monitoring is off, so no timing is recorded in that case.
		if (!Monitor.isActive())
			return false;

		long start = ReportExtras.getElapsedRealtime();

		boolean lRes = false;
		try
		{
			// A null or empty id is ignored. The result stays false, but the timing is still
			// recorded.
			if (pInstanceId != null && !pInstanceId.isEmpty())
			{
				PushPreferences.setFcmInstanceId(pInstanceId);

				lRes = true;
			}
		}
		finally
		{
			// Runs even if storing the id throws, so every attempt made while monitoring is active
			// gets a timing entry.
			ReportExtras.logApiCall("FCMConnector", "updateInstanceId", "res=" + lRes, start,
					ReportExtras.getElapsedRealtime());
		}
		return lRes;
	}

	/**
	 * Forwards the data map of an FCM push message to the NetPerform SDK.<br><br>
	 * The data is dispatched to the NetPerform SDK and may contain further actions returned
	 * by the NetPerform Portal.<br>
	 * To use this method, you can send the push messages directly into RemoteMessage.getData() or call it when server messages needs to be preprocessed e.g. before showing them to the user.
	 *
	 * @param pData the data map from the push message
	 * @return true if the data map was accepted, false otherwise
	 */
	public static boolean forwardRemoteMessageData(Map<String, String> pData)
	{
		// Like the inactive-monitor case, a remote disable returns false without any timing
		// record.
		if (!Monitor.isActive() || NetPerformContext.isDisabledRemotely())
			return false;

		long start = ReportExtras.getElapsedRealtime();
		// Stays UNKNOWN only if something throws before a branch sets it. The finally block then
		// logs that state.
		PushForwardResult errcode = PushForwardResult.UNKNOWN;

		boolean lRes = false;
		try
		{
			if (!NetPerformContext.isDataCollectionActive())
			{
				errcode = PushForwardResult.DATA_COLLECTION_INACTIVE;
			}
			// Validation - Argument
			else if (pData == null)
			{
				errcode = PushForwardResult.INVALID_ARGUMENT;
			}
			// Validation - Key
			else if (!hasNetPerformKey(pData))
			{
				errcode = PushForwardResult.KEY_MISSING;
			}
			else
			{
				// Process actions
				dispatcher.handleMap(pData);

				errcode = PushForwardResult.NONE;
			}

			lRes = errcode == PushForwardResult.NONE;
			// Returning from inside try still runs the finally block, so the logged result matches
			// what is returned.
			return lRes;
		}
		finally
		{
			ReportExtras.logApiCall("FCMConnector", "forwardRemoteMessageData", "res=" + lRes +
							" error=" + errcode.name(),
					start, ReportExtras.getElapsedRealtime());
		}
	}

	static boolean hasNetPerformKey(Map<String, String> pData)
	{
		try {
			// Maps that refuse containsKey or throw from it are treated as lacking the key rather
			// than failing the caller.
			return pData.containsKey("netperform");
		}catch (Exception e){
			// ignore
		}
		return false;
	}
}
