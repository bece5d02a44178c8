package com.tm.connectivity;

import android.Manifest;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.SparseArray;

import com.tm.consent.Logger;
import com.tm.consent.ProcessInfo;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.apps.AppInfos.AppEntry;
import com.tm.apps.AppInfos.PackageEntry;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ActivityManagerSource;
import com.tm.system.api.PackageSource;
import com.tm.system.api.UsageStatsSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for storage, process and permission statistics of the system, and its clocks
 */
public class SystemStats {

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns available data space
     *
     * @return string containing available data space
     */
    public static String getDataAvailableBytes() {
        final File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            final StatFs stat = new StatFs(path.getPath());
            // The size in bytes is the block count times the block size, for example 1,000 blocks
            // of 4,096 bytes give "4096000".
            final long blockSize = stat.getBlockSize();
            return Long.toString(stat.getAvailableBlocks() * blockSize);
        } else {
            // The data-directory helpers return an empty string when the directory is absent,
            // while the external-storage size helpers return null instead.
            return "";
        }
    }

    /**
     * Returns free data space
     *
     * @return string containing free data space
     */
    public static String getDataFreeBytes() {
        final File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            final StatFs stat = new StatFs(path.getPath());
            final long blockSize = stat.getBlockSize();
            return Long.toString(stat.getFreeBlocks() * blockSize);
        } else {
            return "";
        }
    }

    /**
     * Returns total data space
     *
     * @return string containing total data space
     */
    public static String getDataTotalBytes() {
        final File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            final StatFs stat = new StatFs(path.getPath());
            final long blockSize = stat.getBlockSize();
            return Long.toString(stat.getBlockCount() * blockSize);
        } else {
            return "";
        }
    }

    /**
     * Returns available external space
     *
     * @return string containing available external space
     */
    public static String getExternalAvailableBytes() {
        // External values are only read when storage is mounted, whether read-write or read-only;
        // otherwise null is returned.
        if (isExternalStorageMounted()) {
            final File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                final StatFs stat = new StatFs(path.getPath());
                final long blockSize = stat.getBlockSize();
                return Long.toString(stat.getAvailableBlocks() * blockSize);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns free external space
     *
     * @return string containing free external space
     */
    public static String getExternalFreeBytes() {
        if (isExternalStorageMounted()) {
            final File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                final StatFs stat = new StatFs(path.getPath());
                final long blockSize = stat.getBlockSize();
                return Long.toString(stat.getFreeBlocks() * blockSize);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns total external space
     *
     * @return string containing total external space
     */
    public static String getExternalTotalBytes() {
        if (isExternalStorageMounted()) {
            final File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                final StatFs stat = new StatFs(path.getPath());
                final long blockSize = stat.getBlockSize();
                return Long.toString(stat.getBlockCount() * blockSize);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns data directory path
     *
     * @return string containing data directory path
     */
    public static String getDataPath() {
        final File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            return path.getPath();
        } else {
            return "";
        }
    }

    /**
     * Returns external directory path
     *
     * @return string containing external directory path
     */
    public static String getExternalPath() {
        // Unlike the external size helpers, an unavailable external path yields an empty string,
        // not null.
        if (isExternalStorageMounted()) {
            final File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                return path.getPath();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Schedule wakeup alarm
     *
     * @param pendingIntent to schedule
     * @param timetrigger   trigger timestamp
     */
    public static void scheduleWakeup(final PendingIntent pendingIntent, final long timetrigger) {
       ServiceRegistry.getAlarmApi().setRepeatingAlarm(pendingIntent, timetrigger);
    }

    /**
     * Checks if a specific device permission is granted
     *
     * @param permission Manifest.permission field value
     * @return True, if permission is granted
     */
    public static boolean hasPermission(final String permission) {
        // The check is made for this app's own package, not for any caller's.
        final Context context = Monitor.getContext();
        return (context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The order of checks here matches getRunningProcesses, so the reported source type describes
     * how that list was built.
     */
    public static ProcessInfo.SourceType getProcessInfoType() {
        if (Monitor.getInstance().isRunning()) {
            return ProcessInfo.SourceType.RUNNING_APP_PROC_INFO;
        } else if (Monitor.getConfiguration().isProcFlag()) {
            return ProcessInfo.SourceType.PROCESS_STATS;
        } else {
            return ProcessInfo.SourceType.SIG_TRAFFIC;
        }
    }

    /**
     * Returns currently running processes
     *
     * @return List of ProcessInfo describing running processes
     */
    public static List<ProcessInfo> getRunningProcesses() {
        List<ProcessInfo> processes = new ArrayList<>();

        // When the monitor is not running the process list is assembled from several sources; when
        // it is running the activity manager's running-app list is used directly and may come back
        // empty.
        if (!Monitor.getInstance().isRunning()) {
            processes = collectProcesses(Monitor.getConfiguration().isProcFlag());
        } else {
            ActivityManagerSource ams = ServiceRegistry.getActivityApi();
            if (ams != null) {
                List<RunningAppProcessInfo> ras = ams.getRunningAppProcesses();

                if (ras != null) {
                    for (RunningAppProcessInfo ra : ras) {
                        processes.add(new ProcessInfo(ra));
                    }
                }
            }
        }

        return processes;
    }

    private static List<ProcessInfo> collectProcesses(final boolean showProcStats) {
        List<PackageEntry> packageEntries = Monitor.getInstance().getPackageEntries();
        // With no package metadata an empty list is returned straight away, so services, ps and
        // low-network apps are not consulted either.
        if (packageEntries.isEmpty()) {
            return new ArrayList<ProcessInfo>();
        }

        List<ProcessInfo> result = new ArrayList<>();
        //Uid /ProcessInfo tuple;
        HashMap<Integer, ProcessInfo> uids = new HashMap<>();

        for (PackageEntry packageEntry : packageEntries) {
            uids.put(packageEntry.getUid(), new ProcessInfo(packageEntry.getPackageName(), packageEntry.getUid()));
        }

        int foregroundUid = findForegroundUid(packageEntries);

        //adding running service processes if running app procceses not available
        ActivityManagerSource activityManager = ServiceRegistry.getActivityApi();

        if (activityManager != null) {
            try {
                // At most 200 running services are requested.
                List<RunningServiceInfo> services = activityManager.getRunningServices(200);
                for (RunningServiceInfo service : services) {
                    // Running services replace any earlier entry for the same uid, so a service's
                    // ProcessInfo wins over the plain package-name entry.
                    uids.put(service.uid, new ProcessInfo(service));
                }
            } catch (Exception e) {
                Monitor.logError(e);
            }
        }

        if (showProcStats) {
            //adding the running processes from parsing the output of command Runtime.exec(ps)
            final List<ProcessInfo> processInProc = parsePsOutput(packageEntries);
            for (ProcessInfo pinfo : processInProc) {
                // ps results only add uids that are not already known, so they never replace
                // service or metadata entries.
                if (!uids.containsKey(pinfo.uid)) {
                    uids.put(pinfo.uid, pinfo);
                }
            }
        }

        //adding processes from telemetry monitor
        final TelemetryMonitor tm = Monitor.getMonitorComponent();
        if (tm != null) {
            final List<ProcessInfo> lownetApps = fromSparseArray(tm.getLowNetworkApps());

            for (final ProcessInfo p : lownetApps) {
                if (!uids.containsKey(p.uid)) {
                    uids.put(p.uid, p);
                }
            }
        }

        // Entries from package metadata are overwritten by running-service entries for the same
        // uid, while ps and low-network entries only fill uids not yet present; the last three
        // sources therefore take priority in that order.
        if (!uids.isEmpty()) {
            for (Map.Entry<Integer, ProcessInfo> entry : uids.entrySet()) {
                // At most one uid is marked as foreground; when findForegroundUid returns -1 no
                // entry matches and no importance is changed.
                if (entry.getValue().uid == foregroundUid) {
                    entry.getValue().importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
                result.add(entry.getValue());

            }
        }
        return result;
    }

    private static List<ProcessInfo> parsePsOutput(final List<PackageEntry> appInfos) {
        final List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        InputStreamReader in = null;
        try {
            final Process proc = Runtime.getRuntime().exec("ps");
            final StringBuilder sb = new StringBuilder(128);
            final char[] bytes = new char[1024];
            int read;
            in = new InputStreamReader(proc.getInputStream());
            while ((read = in.read(bytes)) != -1) {
                sb.append(bytes, 0, read);
            }
            // The listing is read to its end before the process is waited on, so a large one
            // cannot fill the pipe and block the child.
            proc.waitFor();
            // Only "ps" rows that split into exactly nine whitespace-separated fields are used,
            // taking the second field as the pid and the ninth as the process name; headers, blank
            // lines and rows with other column counts are skipped.
            final String[] lines = sb.toString().split("\n");
            for (String line : lines) {
                final String[] values = line.split("[\\s]+");
                if (values.length == 9) {
                    try {
                        final int pid = Integer.parseInt(values[1]);
                        final String name = values[8];
                        processes.add(new ProcessInfo(pid, name, appInfos));
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                }
            }
        } catch (Exception e) {
            Logger.logExceptionFor(SystemStats.class, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
        return processes;
    }

    private static List<ProcessInfo> fromSparseArray(final SparseArray<PackageEntry> lownetApps) {
        final List<ProcessInfo> processes = new ArrayList<>();
        if (lownetApps != null && lownetApps.size() > 0) {
            // The SparseArray keys are ignored; the uid is taken from each stored PackageEntry.
            for (int i = 0, length = lownetApps.size(); i < length; i++) {
                final PackageEntry app = lownetApps.valueAt(i);
                processes.add(new ProcessInfo(app.getPackageName(), app.getUid()));
            }
        }
        return processes;
    }

    private static int findForegroundUid(final List<PackageEntry> metadata) {
        // Foreground detection is only attempted on SDK 23 and above, with non-empty metadata and
        // an enabled network monitor; otherwise -1 is returned.
        if (ServiceRegistry.getSdkVersion() >= 23) {
            if (metadata != null && !metadata.isEmpty() && Monitor.getPermissionChecker().hasUsageStats()) {

                long timeTo = getCurrentTimeMillis();

                // The usage query window is the one minute before the current time, for
                // example a start of 1,000,000 ms gives a window of 940,000 to 1,000,000 ms.
                long timeFrom = timeTo - 60000L;
                UsageStatsSource uss = ServiceRegistry.getUsageStatsApi();

                if (uss != null) {
                    //useful for api > 22
                    List<UsageStats> usageStats = uss.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, timeFrom, timeTo);

                    if (usageStats != null && !usageStats.isEmpty()) {
                        long min = Long.MAX_VALUE;
                        String foregnAppPackageName = "";

                        for (UsageStats stats : usageStats) {
                            // The package whose last-used timestamp is closest to the window end
                            // is chosen as the foreground app; the result is only matched against
                            // metadata, so a package without a metadata entry yields -1.
                            long deltaTime = timeTo - stats.getLastTimeStamp();
                            if (deltaTime < min) {
                                min = deltaTime;
                                foregnAppPackageName = stats.getPackageName();
                            }
                        }
                        if (foregnAppPackageName != null && foregnAppPackageName.length() > 0) {
                            for (PackageEntry appInfo : metadata) {
                                if (appInfo.getPackageName().equals(foregnAppPackageName)) {
                                    Logger.logInfo("FaceTime", "detected: " + foregnAppPackageName + " uid:" + appInfo.getUid());
                                    return appInfo.getUid();
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static int getAppUid() {
        // -1 is returned when the app info is missing or the lookup throws.
        int uid = -1;
        try {
            AppEntry info = ServiceRegistry.getPackageApi().getApplicationInfo(Monitor.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                uid = info.getUid();
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return uid;
    }

    /**
     * @return the current wall-clock time in epoch milliseconds
     */
    public static long getCurrentTimeMillis() {
        return ServiceRegistry.getTimeApi().getCurrentMillis();
    }

    /**
     * @return the time since boot, deep sleep included, in nanoseconds
     */
    public static long getElapsedRealtimeNanos() {
        return ServiceRegistry.getTimeApi().getElapsedRealtimeNanos();
    }

    /**
     * @return the time since boot, deep sleep not counted, in milliseconds
     */
    public static long getUptimeMillis() {
        return ServiceRegistry.getTimeApi().getUptimeMillis();
    }

    /**
     * @return the time since boot, deep sleep included, in milliseconds
     */
    public static long getElapsedRealtime() {
        return ServiceRegistry.getTimeApi().getElapsedMillis();
    }

    /**
     * @return the current date and time
     */
    public static Date getCurrentDate() {
        return ServiceRegistry.getTimeApi().getCurrentDate();
    }

    /**
     * Returns complete breakdown of Used Space for android devices.
     * Codesize is size of apk
     * Datasize is size of the data directory, which includes the database.
     * Cachesize is size of the cache directory or should we say caches ??
     */
    public static AppSizes getAppSizes() {
        // Below SDK 26 sizes come from the package manager stats, which can be null and then make
        // this method return null; from 26 on they come from storage stats.
        if (ServiceRegistry.getSdkVersion() < 26) {
            PackageStats stats = queryPackageStats();
            if (stats != null) {
                //codesize is size of apk
                //datasize is size of the data directory, which includes the database.
                //cachesize is size of the cache directory or should we say caches ??
                return new AppSizes(stats.codeSize, stats.dataSize, stats.cacheSize, getDatabaseSize());
            }
        } else {
            return getAppSizesFromStorage();
        }

        return null;
    }

    private static AppSizes getAppSizesFromStorage() {
        StorageStats stats = queryStorageStats();
        if (stats != null) {
            return new AppSizes(stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes(), getDatabaseSize());
        }
        return null;
    }

    /**
     * Returns space used by code, data, and cache from PackageManager.
     * Requires constant GET_PACKAGE_SIZE which was deprectated in API level 26.
     *
     * @return package stats, or null if they are not available
     */
    private static PackageStats queryPackageStats() {
        try {
            // Get the package info
            if (hasPermission(Manifest.permission.GET_PACKAGE_SIZE)) {
                final PackageSource pm = ServiceRegistry.getPackageApi();
                final CountDownLatch gate = new CountDownLatch(1);

                final PackageEntry appEntry = pm.getPackageInfo(Monitor.getPackageName(),
                        PackageManager.GET_PERMISSIONS);

                // I am using reflection here so that in case the API is removed in later Android.
                // we can just stomach the exception and continue.
                Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
                        String.class, IPackageStatsObserver.class);

                if (appEntry != null && getPackageSizeInfo != null) {
                    // A one-element array is used so the anonymous observer can store its result
                    // in a final local that this method reads after the wait.
                    final PackageStats[] fstats = new PackageStats[1];
                    getPackageSizeInfo.invoke(pm, appEntry.getPackageName(),
                            new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                                        throws RemoteException {
                                    try {
                                        fstats[0] = pStats;
                                    } catch (Exception e) {
                                        Monitor.logError(e);
                                    } finally {
                                        // The latch is counted down in finally so a waiting caller
                                        // is released even when storing the result throws.
                                        gate.countDown();
                                    }
                                }
                            }
                    );

                    // The size callback runs asynchronously, so the method waits at most 100 ms
                    // for it; if it has not fired by then, fstats[0] is still null and null is
                    // returned.
                    gate.await(100, TimeUnit.MILLISECONDS);
                    return fstats[0];
                }
            }
        } catch (NoSuchMethodException ns) {
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        return null;
    }

    /**
     * Separate helper method to get the database size bypassing all method calls above.
     *
     * @return database size in bytes
     */
    private static long getDatabaseSize() {

        // -1 marks a size that could not be determined.
        long databaseSize = -1;
        try {
            String dbFileName = Monitor.getConfiguration().getDbName();
            // file.length() gives 0 for a missing database file, while -1 is only returned when
            // looking up the path throws.
            File file = new File(Monitor.getContext().getDatabasePath(dbFileName).getPath());
            databaseSize = file.length();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        return databaseSize;
    }

    /**
     * A substitute for PackageManager.getPackageSizeInfo to get app sizes since API level 26
     * that method call is deprecated.  Storage info is what we use.
     */
    private static StorageStats queryStorageStats() {
        StorageStats stats = null;
        try {
            // Stats are read for the default storage volume and the uid of the current process.
            stats = ServiceRegistry.getStorageApi().queryStorageStats(StorageManager.UUID_DEFAULT, android.os.Process.myUid());
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
        return stats;
    }

    public static class AppSizes {
        public long codeSize;
        public long dataSize;
        public long cacheSize;
        public long databaseSize;

        public AppSizes(long code, long data, long cache, long dbSize) {
            codeSize = code;
            dataSize = data;
            cacheSize = cache;
            databaseSize = dbSize;
        }
    }

    /**
     * Checks whether the application is debuggable
     */
    public static boolean isDebuggable(Context context) {
        try {
            ApplicationInfo ai = context.getApplicationContext().getApplicationInfo();
            if (ai != null) {
                // Only the debuggable flag of the application info is tested; a missing info or an
                // exception gives false.
                return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }
}
