/*
 * Finds out which of a fixed list of vendor system-manager packages are installed, and writes them
 * into a compact brace-delimited text record. The constructor fills knownApps once. refresh
 * rebuilds foundApps by asking the package API about each known entry. appendTo calls refresh
 * before it writes anything, so its output reflects the install state at that moment. Both lists
 * hold the same AppEntry objects, so refresh also changes the entries held in knownApps.
 */
package com.tm.network;

import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;
import com.tm.monitoring.Monitor;
import com.tm.apps.AppInfos;

import java.util.ArrayList;
import java.util.List;

public class AppOptimizer
{
	public enum Vendor
	{
		SAMSUNG_SMART_MANAGER,
		HUAWEI_SYSTEM_MANAGER,
		UNKNOWN
	}

	public class AppEntry
	{
		String packageName;
		boolean installed;
		int versionCode;
		Vendor vendor;

		/**
		 * A versionCode of -1 and installed set to false mark an entry that refresh has not yet
		 * found.
		 */
		AppEntry(String pkgName, Vendor type)
		{
			versionCode = -1;
			installed = false;
			packageName = pkgName;
			vendor = type;
		}

		public String describe()
		{
			// For package p with vendor UNKNOWN and no version read, the result is
			// pn{p}ty{UNKNOWN}vc{-1}.
			StringBuilder sb = new StringBuilder(1024);
			sb.append("pn{").append(packageName).append("}");
			sb.append("ty{").append(vendor.toString()).append("}");
			sb.append("vc{").append(versionCode).append("}");
			return sb.toString();
		}
	}

	private List<AppEntry> knownApps;
	private List<AppEntry> foundApps;

	public AppOptimizer()
	{
		knownApps = new ArrayList<>();
		foundApps = new ArrayList<>();

		knownApps.add(new AppEntry("com.samsung.android.sm", Vendor.SAMSUNG_SMART_MANAGER));
		knownApps.add(new AppEntry("com.samsung.android.lool", Vendor.SAMSUNG_SMART_MANAGER));
		knownApps.add(new AppEntry("com.huawei.systemmanager", Vendor.HUAWEI_SYSTEM_MANAGER));
	}

	public void refresh()
	{
		// The list is replaced before any lookup, so a missing package API or an exception leaves
		// hasApps false instead of reporting earlier results.
		foundApps = new ArrayList<>();
		try
		{
			PackageSource pa = ServiceRegistry.getPackageApi();
			if (pa == null)
			{
				return;
			}

			for (AppEntry appEntry : knownApps)
			{
				AppInfos.PackageEntry pi = null;
				// A lookup that throws only drops that one entry, and the loop goes on to the next
				// known package.
				try
				{
					pi = pa.getAppInfo(appEntry.packageName);
				}
				catch (Exception e)
				{
				}
				// The name check keeps info that was returned for a different package from being
				// counted.
				if (pi != null && pi.getPackageName().equals(appEntry.packageName))
				{
					appEntry.installed = true;
					appEntry.versionCode = pi.getVersionCode();
					foundApps.add(appEntry);
				}
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}
	}

	public boolean hasApps()
	{
		return (foundApps != null && !foundApps.isEmpty());
	}

	public void appendTo(StringBuilder sb)
	{
		refresh();

		if (hasApps())
		{
			sb.append("appOpt").append("{");
			for (int i = 0; i < foundApps.size(); i++)
			{
				// Each found entry is tagged with its position, so two found apps give
				// appOpt{i0{...}i1{...}}; nothing is appended when none are found.
				sb.append("i").append(i).append("{").append(foundApps.get(i).describe())
						.append("}");
			}
			sb.append("}");
		}
	}
}
