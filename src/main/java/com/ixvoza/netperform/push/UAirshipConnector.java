package com.ixvoza.netperform.push;

import android.os.Bundle;

import com.tm.monitoring.Monitor;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushPreferences;
import com.tm.tasklog.ReportExtras;
import com.ixvoza.netperform.NetPerformContext;

/**
 * This class provides a convenience handler that allows the app to forward UAirship push messages to the NetPerform SDK.
 */
public class UAirshipConnector
{

	/**
	 * One handler shared by every static call.
	 */
	private static final PushMessageHandler dispatcher = new PushMessageHandler();

	/**
	 * Notifies the SDK about a new channel id and optionally a named user.
	 * <p>
	 * The channel id is only taken over if monitoring is active and the id is valid.
	 * The named user is only taken over together with a valid channel id.
	 * </p>
	 *
	 * @param pChannelId  the new UAirship channel id
	 * @param pNamedUserId the user id registered via Airships nameduser api
	 * @return true if the channel id was taken over, false otherwise
	 */
	public static boolean updateUser(String pChannelId, String pNamedUserId)
	{
		if (!Monitor.isActive())
			return false;

		long start = ReportExtras.getElapsedRealtime();

		boolean lRes = false;
		try
		{
			String channelId = pChannelId;
			// The channel id must be non-null and valid before anything is stored. The named user
			// is only considered after that.
			if (channelId != null && isValidUserId(channelId))
			{
				PushPreferences.setUaChannelId(channelId);

				// The result reports only whether the channel id was taken. An invalid named user
				// is skipped silently and does not change it.
				lRes = true;

				String namedUserId = pNamedUserId;
				if (namedUserId != null && isValidUserId(namedUserId))
					PushPreferences.setUaNamedUser(namedUserId);

				lRes = true;
			}
		}
		finally
		{
			ReportExtras.logApiCall("UAConnector", "updateUser", "res=" + lRes,
					start, ReportExtras.getElapsedRealtime());
		}
		return lRes;
	}

	private static boolean isValidUserId(String pUserId)
	{
		// Rejects blank or whitespace-only ids. The 128 limit is checked on the untrimmed length,
		// so surrounding spaces count toward it.
		return pUserId.trim().length() > 0 && pUserId.length() <= 128;
	}

	/**
	 * Forwards the data bundle of an UAirship push notification to the NetPerform SDK.
	 * <p>
	 * The data is dispatched to the NetPerform SDK and may contain further actions returned
	 * by the NetPerform Portal.
	 * The data bundle can be retrieved from an UAirship push and passed directly to this function:
	 *
	 * <pre><code>
	 * {@literal @}Override
	 *  public void onPushReceived(Context context, PushMessage message, boolean notificationPosted)
	 *  {
	 *      Logger.debug(TAG, "Received push notification. Alert: " + message.getAlert() + ", posted notification: " +
	 *              notificationPosted);
	 *
	 *		// Deliver message to SDK
	 *      Bundle messageBundle = message.getPushBundle();
	 *      UAirshipConnector.forwardPushBundle(messageBundle);
	 *
	 *      super.onPushReceived(context, message, notificationPosted);
	 *  }
	 * </code></pre>
	 *
	 * @param pData the data bundle from UAirship push section
	 * @return true if the data bundle was accepted, false otherwise
	 */
	public static boolean forwardPushBundle(Bundle pData)
	{
		if (!Monitor.isActive() || NetPerformContext.isDisabledRemotely())
			return false;

		long start = ReportExtras.getElapsedRealtime();
		PushForwardResult errcode = PushForwardResult.UNKNOWN;

		boolean lRes = false;
		try
		{
			if (!NetPerformContext.isDataCollectionActive())
			{
				errcode = PushForwardResult.DATA_COLLECTION_INACTIVE;
			}
			// Validation
			else if (pData == null)
			{
				errcode = PushForwardResult.INVALID_ARGUMENT;
			}
			else if (!hasNetPerformKey(pData))
			{
				errcode = PushForwardResult.KEY_MISSING;
			}
			else
			{
				// Process actions
				dispatcher.handleBundle(pData);

				errcode = PushForwardResult.NONE;
			}

			lRes = errcode == PushForwardResult.NONE;
			return lRes;
		}
		finally
		{
			ReportExtras.logApiCall("UAConnector", "forwardPushBundle", "res=" + lRes +
							" error=" + errcode.name(),
					start, ReportExtras.getElapsedRealtime());
		}
	}

	static boolean hasNetPerformKey(Bundle pData)
	{
		boolean containsKey = false;
		try {
			// Only a String value counts as the key. A missing key, a non-string value or an
			// exception while reading all give false.
			containsKey = pData.getString("netperform") != null;
		}catch (Exception e){
			// ignore
		}
		return containsKey;
	}
}
