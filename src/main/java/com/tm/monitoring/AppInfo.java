/*
 * Collects the host app's version name, version code, label and package name from the package API
 * into a plain holder.
 */
package com.tm.monitoring;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.apps.AppInfos;
import com.tm.ims.ServiceRegistry;

class AppInfo
{
	int versionCode;
	String versionName = "";
	String appLabel = "";
	String packageName = "";

	static AppInfo create(Context mContext)
	{
		final AppInfo info = new AppInfo();
		try
		{
			// package info version name and code
			final AppInfos.PackageEntry packageInfo;
			packageInfo = ServiceRegistry.getPackageApi().getPackageInfo(mContext.getPackageName(), 0);
			info.versionName = packageInfo.getVersionName();
			info.versionCode = packageInfo.getVersionCode();
			// appInfo
			final AppInfos.AppEntry appInfo = ServiceRegistry.getPackageApi().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null)
			{
				info.appLabel = appInfo.getLabel();
			}
			// own package name
			info.packageName = packageInfo.getPackageName();
		} catch (Exception e)
		{
			// Any exception from either lookup replaces all four values with "unknown" and 0, so
			// this path never returns a half-filled result.
			Monitor.logError(e);

			info.versionName = "unknown";
			info.versionCode = 0;
			info.appLabel = "unknown";
			info.packageName = "unknown";

		}
		// Null strings from the package API are replaced here, so callers never see null. A null
		// AppEntry instead leaves the label at its empty initial value.
		if (info.versionName == null)
		{
			info.versionName = "unknown";
		}
		if (info.appLabel == null)
		{
			info.appLabel = "unknown";
		}
		if (info.packageName == null)
		{
			info.packageName = "unknown";
		}
		return info;
	}
}
