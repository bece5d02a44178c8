/*
 * Compares stored version codes with the configured build number to classify the start as a new
 * install, an upgrade, a downgrade or no change, and acts on the result. The install and upgrade
 * checks read Monitor.getLastVersionCode. The downgrade check and storeVersion use the separately
 * stored corelib version code and name.
 */
package com.tm.monitoring;

import com.tm.prefs.PrefsKeys;

public class UpdateChecker
{

	public static UpdateStatus detectChange()
	{
		// The order matters: a stored code of 0 is a new install before anything else is checked.
		// The downgrade test also runs before isUpgrade, which would match a lower build number
		// too.
		if (isNewInstall())
		{
			return UpdateStatus.NEW_INSTALLED;
		}
		if (isDowngrade())
		{
			return UpdateStatus.DOWNGRADED;
		}
		if (isUpgrade())
		{
			return UpdateStatus.UPDATED;
		}
		return UpdateStatus.NO_CHANGE;

	}

	public enum UpdateStatus
	{
		NEW_INSTALLED, UPDATED, DOWNGRADED, NO_CHANGE
	}

	public static void handleChange()
	{
		final int previousVersion = Monitor.getLastVersionCode();
		final int currentVersion = Monitor.getConfiguration().getBuildNumber();

		final UpdateStatus status = detectChange();

		// A downgrade or no change stores nothing here and notifies nobody.
		if (status == UpdateStatus.NEW_INSTALLED)
		{
			PrefsKeys.setLastVersionCode(currentVersion);
		}

		if (status == UpdateStatus.UPDATED)
		{
			Monitor.getMonitoringListeners().onStateChanged(currentVersion, previousVersion);
		}
	}

	private static boolean isDowngrade()
	{
			/* Version codes are expected in the range 100 to 100 000.
			 * Values outside this range are not detected as downgrades. */
		final int lastCorelibVerCode = PrefsKeys.getLastCorelibVersionCode();
		final int currentCorelibVerCode = Monitor.getConfiguration().getBuildNumber();
		// Example: last 1200 and current 1150 is a downgrade; last 50 is not, because it is below
		// 100.
		return lastCorelibVerCode >= 100 && currentCorelibVerCode >= 100 && lastCorelibVerCode <= 100000 && currentCorelibVerCode <= 100000
			&& currentCorelibVerCode < lastCorelibVerCode;
	}

	static String describeVersions()
	{
		final int lastCorelibVerCodeValue = PrefsKeys.getLastCorelibVersionCode();
		final String lastCorelibVerionValue = PrefsKeys.getLastCorelibVersion();
		final int currentCorelibVerCodeValue = Monitor.getConfiguration().getBuildNumber();
		final String currentCorelibVerValue = Monitor.getConfiguration().getSdkVersion();
		return "previous SDK: v" + lastCorelibVerionValue
			+ " (vc=" + lastCorelibVerCodeValue
			+ "), new SDK: v" + currentCorelibVerValue
			+ " (vc=" + currentCorelibVerCodeValue
			+ ")";
	}

	static void storeVersion()
	{
		final int lastCorelibVerCodeValue = PrefsKeys.getLastCorelibVersionCode();
		final int currentCorelibVerCodeValue = Monitor.getConfiguration().getBuildNumber();

		// Writes only when the build number differs from the stored code, and stores the code
		// together with the configured SDK version name.
		if (lastCorelibVerCodeValue != currentCorelibVerCodeValue)
		{
			PrefsKeys.setLastCorelibVersion(currentCorelibVerCodeValue, Monitor.getConfiguration().getSdkVersion());
		}
	}

	private static boolean isUpgrade()
	{
		final int storedVersionCode = Monitor.getLastVersionCode();
		final int currentVersionCode = Monitor.getConfiguration().getBuildNumber();
		return storedVersionCode != 0 && storedVersionCode != currentVersionCode && currentVersionCode > 0;
	}

	private static boolean isNewInstall()
	{
		return Monitor.getLastVersionCode() == 0;
	}

}
