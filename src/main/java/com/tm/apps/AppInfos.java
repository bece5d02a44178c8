package com.tm.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Snapshots of package manager records. An entry made with the empty constructor stands for a
 * package that was not found: empty names, uid -1, no services and no permissions.
 */
public final class AppInfos {

    private AppInfos() {
    }

    /**
     * One installed package, taken from its PackageInfo.
     */
    public static class PackageEntry {
        private String packageName = "";
        private String versionName = "";
        private int versionCode = 0;
        private int uid = -1;
        private List<String> requestedPermissions = Collections.emptyList();
        private List<ServiceEntry> services = Collections.emptyList();

        public PackageEntry() {
        }

        /**
         * Services and requested permissions are only filled when the lookup asked for them
         * (GET_SERVICES, GET_PERMISSIONS); otherwise the lists are empty.
         */
        @SuppressWarnings("deprecation")
        public static PackageEntry fromPackageInfo(PackageInfo info) {
            PackageEntry entry = new PackageEntry();
            if (info == null) {
                return entry;
            }
            entry.packageName = info.packageName != null ? info.packageName : "";
            entry.versionName = info.versionName;
            entry.versionCode = info.versionCode;
            if (info.applicationInfo != null) {
                entry.uid = info.applicationInfo.uid;
            }
            if (info.requestedPermissions != null) {
                entry.requestedPermissions = Arrays.asList(info.requestedPermissions);
            }
            if (info.services != null) {
                List<ServiceEntry> services = new ArrayList<>(info.services.length);
                for (ServiceInfo serviceInfo : info.services) {
                    services.add(ServiceEntry.fromServiceInfo(serviceInfo));
                }
                entry.services = services;
            }
            return entry;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * May be null when the package declares no version name.
         */
        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public int getUid() {
            return uid;
        }

        public List<String> getRequestedPermissions() {
            return requestedPermissions;
        }

        public List<ServiceEntry> getServices() {
            return services;
        }
    }

    /**
     * One application, taken from its ApplicationInfo.
     */
    public static class AppEntry {
        private ApplicationInfo applicationInfo = null;
        private String packageName = "";
        private int uid = -1;

        public AppEntry() {
        }

        public static AppEntry fromApplicationInfo(ApplicationInfo info) {
            AppEntry entry = new AppEntry();
            if (info != null) {
                entry.applicationInfo = info;
                entry.packageName = info.packageName != null ? info.packageName : "";
                entry.uid = info.uid;
            }
            return entry;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getUid() {
            return uid;
        }

        /**
         * The label is read through the package source when asked for, so known ids get their own
         * names; an empty entry has an empty label.
         */
        public String getLabel() {
            PackageSource packageSource = ServiceRegistry.getPackageApi();
            if (applicationInfo == null || packageSource == null) {
                return "";
            }
            return packageSource.getAppLabel(applicationInfo);
        }
    }

    /**
     * One service a package declares in its manifest.
     */
    public static class ServiceEntry {
        private final String name;

        ServiceEntry(String name) {
            this.name = name;
        }

        static ServiceEntry fromServiceInfo(ServiceInfo info) {
            return new ServiceEntry(info != null && info.name != null ? info.name : "");
        }

        /**
         * The fully qualified class name of the service.
         */
        public String getName() {
            return name;
        }
    }
}
