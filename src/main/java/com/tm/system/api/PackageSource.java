/*
 * Declares package manager lookups by package name or uid, app labels and the installed package
 * list. Single-package queries return AppInfos entry types.
 */
package com.tm.system.api;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tm.apps.AppInfos;

import java.util.List;

public interface PackageSource {
    AppInfos.PackageEntry getAppInfo(String packageName);
    /**
     * Takes the PackageManager flags, unlike getAppInfo, which asks for GET_META_DATA.
     */
    AppInfos.PackageEntry getPackageInfo(String packageName, int flags);
    String getPackageNameForUid(int uId);
    String getAppLabel(ApplicationInfo appInfo);
    AppInfos.AppEntry getApplicationInfo(String packageName, int flags);

    String[] getPackagesForUid(int uid);
    List<PackageInfo> getInstalledPackages(int flags);
}
