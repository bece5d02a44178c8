package com.tm.apps;

import android.content.pm.PackageInfo;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.PackageSource;
import com.tm.apps.AppInfos.PackageEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cache of the installed packages. The list is read on first use and again on each forceRefresh;
 * until a read succeeds, the list is empty and the next use reads again.
 */
public class InstalledPackages {

    private volatile List<PackageEntry> packages = null;

    /**
     * @return the cached entries, never null; the list cannot be changed.
     */
    public List<PackageEntry> getPackages() {
        List<PackageEntry> current = packages;
        if (current == null) {
            forceRefresh();
            current = packages;
        }
        return current != null ? current : Collections.<PackageEntry>emptyList();
    }

    /**
     * Reads the installed packages again and replaces the cached list. A failed read keeps the
     * previous list.
     */
    public void forceRefresh() {
        try {
            PackageSource packageSource = ServiceRegistry.getPackageApi();
            if (packageSource == null) {
                return;
            }
            List<PackageInfo> infos = packageSource.getInstalledPackages(0);
            List<PackageEntry> entries = new ArrayList<>(infos != null ? infos.size() : 0);
            if (infos != null) {
                for (PackageInfo info : infos) {
                    entries.add(PackageEntry.fromPackageInfo(info));
                }
            }
            packages = Collections.unmodifiableList(entries);
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }
}
