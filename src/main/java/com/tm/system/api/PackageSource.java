package com.tm.system.api;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tm.y.apps.AppInfos;

import java.util.List;

/**
 * Abstraction over package manager lookups by package name and uid.
 */
public interface PackageSource {
    AppInfos.PackageEntry getAppInfo(String packageName);
    /**
     * Takes a uid in addition to the package name, unlike getAppInfo.
     */
    AppInfos.PackageEntry getAppInfoForUser(String packageName, int uId);
    String getPackageNameForUid(int uId);
    String getAppLabel(ApplicationInfo appInfo);
    AppInfos.AppEntry getAppDetailInfo(String appName, int uId);

    String[] getPackagesForUid2(int uid);
    List<PackageInfo> getInstalledPackages2(int flags);
}
