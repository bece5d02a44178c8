package com.tm.ims;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.tm.consent.NetworkIdNames;
import com.tm.apps.AppInfos;
import com.tm.system.api.PackageSource;

import java.util.ArrayList;
import java.util.List;

public class PackageManagerWrapper implements PackageSource {
    private Context context;
    private PackageManager packageManager;

    PackageManagerWrapper(Context context) {
        this.context = context;
    }

    private PackageManager getPackageManager() {
        if (packageManager == null) {
            this.packageManager = context.getPackageManager();
        }
        return packageManager;
    }

    /**
     * Retrieve overall information about an application package that is
     * installed on the system, including its meta data. An empty entry is returned
     * if the package cannot be found.
     *
     * @param packageName The full name of the package you are interested in.
     */
    @Override
    public AppInfos.PackageEntry getAppInfo(String packageName) {
        return getPackageInfo(packageName, PackageManager.GET_META_DATA);
    }

    /**
     * Retrieve overall information about an application package that is
     * installed on the system. An empty entry is returned if the package
     * cannot be found.
     *
     * @param packageName The full name of the package you are interested in.
     * @param flags - additional option flags to modify the data returned.
     */
    @Override
    public AppInfos.PackageEntry getPackageInfo(String packageName, int flags) {
        if (getPackageManager() != null) {
            try {
                // A missing package gives an empty PackageEntry instead of an exception or null.
                return AppInfos.PackageEntry.fromPackageInfo(packageManager.getPackageInfo(packageName, flags));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return new AppInfos.PackageEntry();
    }

    /**
     * Retrieve the name associated with a uid. Known ids are resolved
     * to their own names first.
     *
     * @param uid The uid for which you would like to retrieve a name.
     * @return Returns a String containing the name for this uid.
     */
    @Override
    public String getPackageNameForUid(int uid) {
        // Known ids are answered from NetworkIdNames without asking the PackageManager, so they
        // resolve even when the platform has no name for them.
        if (NetworkIdNames.isKnownId(uid)) {
            return NetworkIdNames.getName(uid);
        }

		// Returns an empty string when no PackageManager is available. The platform call itself
		// may still return null for an unknown uid.
		return (getPackageManager() != null) ? getPackageManager().getNameForUid(uid) : "";

    }

    /**
     * Retrieve the names of all packages associated with a uid.
     *
     * @param uid The uid for which you would like to retrieve the packages.
     * @return Returns the package names for this uid.
     */
    @Override
    public String[] getPackagesForUid(int uid) {
        // An empty array is returned only when no PackageManager is available. The platform call
        // may still return null for an unknown uid.
        return getPackageManager() != null ? getPackageManager().getPackagesForUid(uid) : new String[0];
    }

    /**
     * Returns the list of installed packages for the given flags.
     */
    @Nullable
    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        return (getPackageManager() != null) ? getPackageManager().getInstalledPackages(flags) : new ArrayList<>();
    }

    /**
     * Retrieve the application information of an installed package. An empty
     * entry is returned if the package cannot be found.
     *
     * @param packageName The full name of the package you are interested in.
     * @param flags - additional option flags to modify the data returned.
     */
    @Override
    public AppInfos.AppEntry getApplicationInfo(String packageName, int flags) {
        if (getPackageManager() != null) {
            try {
                return AppInfos.AppEntry.fromApplicationInfo(packageManager.getApplicationInfo(packageName, flags));
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }
        return new AppInfos.AppEntry();
    }

    /**
     * Retrieve the current human-readable label for an application package.
     * Known ids are resolved to their own names first.
     *
     * @param info The application info of the application in question.
     * @return Returns a String containing the application's label.
     */
    @Override
    public String getAppLabel(ApplicationInfo info) {
        // info must not be null, because its uid is read before any other check.
        if (NetworkIdNames.isKnownId(info.uid)) {
            return NetworkIdNames.getName(info.uid);
        }

        // The label is cast to String, so a CharSequence of another type would throw a
        // ClassCastException.
        return (getPackageManager() != null) ? (String) getPackageManager().getApplicationLabel(info) : "";
    }
}
