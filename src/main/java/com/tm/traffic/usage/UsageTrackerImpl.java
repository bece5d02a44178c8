/*
 * Exports per-app usage by reading buckets through NetworkUsageReader while wrapping an
 * AppTrafficTracker that receives the lifecycle, counter and Task calls. In appendUsageJson, the
 * current time is the end. Each network's start comes from persisted checkpoint marks, clamped to
 * the last week. Mobile and WiFi buckets are gathered, written through AppUsageWriter, and the end
 * time is saved. Each collection step moves its network's mark to the latest bucket end it read
 * and saves newly summed buckets to the MeasurementStore for a later call to load. Four permission
 * flags read at construction decide which buckets are gathered and which delegate features stay
 * on.
 */
package com.tm.traffic.usage;

import com.tm.connectivity.SystemStats;
import com.tm.consent.MeasurementStore;
import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.network.TrafficCounter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsageTrackerImpl implements UsageTracker {

	
    /**
     * Tracker that does the live counting; most interface calls are forwarded to it, and its
     * hourly entries are read for the per-type buckets.
     */
    private AppTrafficTracker delegate;
    private final MeasurementStore listener;
    /**
     * Created with the instance, so the persisted marks are loaded before the first export.
     */
    private final UsageCheckpoint checkpoint = new UsageCheckpoint();
    private final NetworkUsageReader usageStore = new NetworkUsageReader();
    /**
     * mobileEnabled and wifiEnabled decide whether bucket lists are read from the usage store; the
     * two *AppsEnabled flags decide whether hourly entries from the delegate are added.
     */
    private boolean mobileEnabled = false;
    private boolean wifiEnabled = false;
    private boolean mobileAppsEnabled = false;
    private boolean wifiAppsEnabled = false;

    public UsageTrackerImpl(MeasurementStore store) {
        this(new AppTrafficTracker(), store);
    }

    /**
     * Settings load first because the delegate's total and tethering switches are set from them.
     */
    UsageTrackerImpl(AppTrafficTracker legacy, MeasurementStore store) {
        this.delegate = legacy;
        this.listener = store;
        loadSettings();
        delegate.setForegroundEnabled(false);
        delegate.setBackgroundEnabled(false);
        delegate.setTotalEnabled(mobileAppsEnabled);
        delegate.setTetheringEnabled(wifiAppsEnabled);
        delegate.unregister();
    }

    private void loadSettings() {
        PermissionModule ns = Monitor.getPermissionModule();
        // Without a permission module all four flags stay false, so no buckets are gathered.
        if (ns != null) {
        	mobileEnabled = ns.isAppsMobileData();
            wifiEnabled = ns.isAppsWifiData();
            mobileAppsEnabled = ns.isTotalMobileData();
            wifiAppsEnabled = ns.isTotalWifiData();
        }
    }

    @Override
    public TrafficCounter getCounters(Calendar cal) {
        return delegate.getCounters(cal);
    }

    @Override
    public synchronized void appendUsageJson(StringBuilder sb) {
        // Every query ends at the current time, and the same value is saved as the
        // checkpoint.
        long endTime = SystemStats.getCurrentTimeMillis();
        long mobileStart = checkpoint.getMobileMark();    
        long wifiStart = checkpoint.getWifiMark();   
        // Clamping keeps a query from spanning more than one week or starting after its end.
        mobileStart = clampStart(mobileStart, endTime, checkpoint,
                UsageCheckpoint.NetworkType.MOBILE);
        wifiStart = clampStart(wifiStart, endTime, checkpoint,
                UsageCheckpoint.NetworkType.WIFI);     
        String subId = ServiceRegistry.getDataNetwork().getSubscriberId();
        List<NetworkUsageReader.NetworkBucket> mobileData =
                collectMobileUsage(mobileStart, endTime, subId);
        List<NetworkUsageReader.NetworkBucket> wifiData = collectWifiUsage(wifiStart, endTime);
        AppUsageWriter usageWriter = new AppUsageWriter();
        String json = usageWriter
                .setMobileData(mobileStart, endTime, subId, mobileData)
                .setWifiData(wifiStart, endTime, wifiData)
                .toJson()
                .toString();
        sb.append(json);
        // Saved only after the JSON is appended; the per-network marks were already moved during
        // collection.
        checkpoint.setSavedTime(endTime);
    }

    static long clampStart(long reportedStart, long endTime, UsageCheckpoint checkpoint,
                           UsageCheckpoint.NetworkType type) {
        // e.g. endTime 1,000,000,000 ms gives oneWeekBefore 395,200,000; a reported start of
        // 100,000,000 becomes 395,200,000, while 500,000,000 is kept.
        long oneWeekMs = 7 * 24 * 60 * 60 * 1000L;
        long oneWeekBefore = endTime - oneWeekMs;
        long clampedStart = Math.max(reportedStart, oneWeekBefore);
        // A start later than the end is replaced by the end, and that mark is saved so the next
        // export starts there too.
        if (clampedStart > endTime) {
            checkpoint.recordDelta(endTime, type);
            return endTime;
        }
        return clampedStart;
    }
    
    private List<NetworkUsageReader.NetworkBucket> collectMobileUsage(
            long start, long end, String subId) {
    	
        List<NetworkUsageReader.NetworkBucket> buckets;   
        if (mobileEnabled) {
            buckets = new ArrayList<>(usageStore.getAppBuckets(start, end, subId));
            // The next mobile query starts at the latest bucket end found, or at start when no
            // bucket came back.
            long queryTs = latestEnd(buckets, start);
            checkpoint.setMobileMark(queryTs);     
            // Stored buckets are loaded before the new sums are saved, so this call exports the
            // earlier stored set plus the new sums from queryTs to end.
            buckets.addAll(listener.loadAppDataBuckets(MeasurementStore.ConnectionType.MOBILE));
            List<NetworkUsageReader.NetworkBucket> synthetic =
                    usageStore.getSummedAppBuckets(queryTs, end, subId);
            buckets.addAll(synthetic);       
            listener.saveAppDataBuckets(synthetic, MeasurementStore.ConnectionType.MOBILE);
        } else {
            buckets = new ArrayList<>();
        }
        if (mobileAppsEnabled) {
            // Filter 0 selects delegate entries flagged roaming; see matchesApp.
            collectAppsByType(start, end, 0, buckets);
        }
        return buckets;
    }

    void collectAppsByType(long start, long end, int extra, List<NetworkUsageReader.NetworkBucket> buckets) {
        delegate.normalizeBuckets();    
        // Takes the delegate's entry under uid key 1 as a TrafficTrace; the copied list is
        // consumed as entries are placed.
        TrafficTrace android = (TrafficTrace) delegate.getUidEntries().get(1);    
        List<UsageSnapshot> candidates = new ArrayList<>(android.getEntries());    
        Calendar iter = GregorianCalendar.getInstance();
        iter.setTimeInMillis(start);
        truncateToHour(iter);      
        Calendar stopHour = GregorianCalendar.getInstance();
        stopHour.setTimeInMillis(end);
        // Adding an hour before truncating makes the hour that contains end the last one walked,
        // even when end falls exactly on the hour.
        stopHour.add(Calendar.HOUR_OF_DAY, 1);
        truncateToHour(stopHour);
        // e.g. start 10:20 and end 12:05 walk the hours 10:00, 11:00 and 12:00, stopping at 13:00.
        while (iter.getTimeInMillis() < stopHour.getTimeInMillis()) {
            long bucketStart = iter.getTimeInMillis();
            long bucketEnd = bucketStart + 60 * 60 * 1000L;
            Iterator it = candidates.iterator();
            while (it.hasNext()) {
                UsageSnapshot apiEntry = (UsageSnapshot) it.next();
                // The window is inclusive at both ends, so an entry stamped exactly on an hour
                // boundary is placed in the earlier hour.
                if (!matchesApp(apiEntry, extra, bucketStart, bucketEnd)) {
                    continue;
                }
                // Each matching entry becomes its own one-hour bucket with its rx, tx and mobile
                // flag.
                buckets.add(new NetworkUsageReader.DisplayBucket(
                        1,
                        bucketStart, bucketEnd,
                        apiEntry.getRxBytes(), apiEntry.getTxBytes(),
                        apiEntry.isMobile()));
                // Removing a placed entry keeps it from being counted again in the next hour.
                it.remove();
            }
            iter.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Clears minutes and smaller fields, leaving the hour as set.
     */
    private static void truncateToHour(Calendar cal) {
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * A tracked entry matches when its timestamp lies in [start, end] and its roaming flag fits
     * the filter: 0 needs roaming, 1 needs not roaming, and any other filter never matches.
     */
    private boolean matchesApp(UsageSnapshot entry, int uidFilter, long start, long end) {
        return (entry.timestamp >= start
                && entry.timestamp <= end
                && entry.isTracked()
                && ((uidFilter == 0 && entry.roaming)
                || (uidFilter == 1 && !entry.roaming)));
    }

    /**
     * Largest bucket end, or fallback when the list is empty or every end is -1 or less.
     */
    static long latestEnd(List<NetworkUsageReader.NetworkBucket> data, long fallback) {
        long latest = -1;
        for (NetworkUsageReader.NetworkBucket bucket : data) {
            if (bucket.getEndTs() > latest) {
                latest = bucket.getEndTs();
            }
        }
        return latest != -1 ? latest : fallback;
    }

    private List<NetworkUsageReader.NetworkBucket> collectWifiUsage(long start, long end) {
        List<NetworkUsageReader.NetworkBucket> buckets;
        if (wifiEnabled) {
            // Same steps as the mobile path, using device buckets, merged device buckets and the
            // WIFI store slot, with filter 1.
            buckets = new ArrayList<>(usageStore.getDeviceBuckets(start, end));
            long queryTs = latestEnd(buckets, start);
            checkpoint.setWifiMark(queryTs);

            buckets.addAll(listener.loadAppDataBuckets(MeasurementStore.ConnectionType.WIFI));
            List<NetworkUsageReader.NetworkBucket> synthetic = usageStore.getMergedDeviceBuckets(queryTs, end);
            buckets.addAll(synthetic);
            listener.saveAppDataBuckets(synthetic, MeasurementStore.ConnectionType.WIFI);

        } else {
            buckets = new ArrayList<>();
        }
        if (wifiAppsEnabled) {
            collectAppsByType(start, end, 1, buckets);
        }
        return buckets;
    }

    /**
     * Reads mobile app buckets and synthetic buckets for the range and totals them through
     * mergeBuckets.
     */
    public List<UsageTotals> getUsageHistory(long start, long end) {
        String subId = ServiceRegistry.getDataNetwork().getSubscriberId();
        List<NetworkUsageReader.NetworkBucket> mobile =
                usageStore.getAppBuckets(start, end, subId);
        List<NetworkUsageReader.NetworkBucket> wifi =
                usageStore.getSyntheticBuckets(start, end);
        return mergeBuckets(mobile, wifi);
    }

    /**
     * Buckets from the first list add to the roaming totals, and those from the second list add to
     * the home totals.
     */
    private List<UsageTotals> mergeBuckets(
            List<NetworkUsageReader.NetworkBucket> a,
            List<NetworkUsageReader.NetworkBucket> b) {
        HashMap<Integer, UsageTotals> merged = new HashMap<>();
        for (NetworkUsageReader.NetworkBucket bucket : a) {
            UsageTotals summary = getOrCreateBucket(merged, bucket);
            summary.addRoamingRx(bucket.getRxBytes());
            summary.addRoamingTx(bucket.getTxBytes());
            merged.put(summary.getType(), summary);
        }
        for (NetworkUsageReader.NetworkBucket bucket : b) {
            UsageTotals summary = getOrCreateBucket(merged, bucket);
            summary.addHomeRx(bucket.getRxBytes());
            summary.addHomeTx(bucket.getTxBytes());
        }
        return new ArrayList<>(merged.values());
    }

    private static UsageTotals getOrCreateBucket(
            HashMap<Integer, UsageTotals> map,
            NetworkUsageReader.NetworkBucket bucket) {
        // Looks up by the bucket's uid and stores a new entry under its getType() value.
        UsageTotals created = map.get(bucket.getUid());
        if (created == null) {
            created = new UsageTotals(bucket.getUid(), false, false);
            map.put(created.getType(), created);
        }
        return created;
    }

    // delegate methods
    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void setUids(ArrayList<Integer> apps, long wifiBase, boolean wasAdded) {
        delegate.setUids(apps, wifiBase, wasAdded);
    }

    @Override
    public void setListener(MeasurementStore store) {
    	delegate.setListener(store);
    }

    @Override
    public void stop() {
        delegate.stop();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }
    
    @Override
    public boolean shouldRun() {
        return delegate.shouldRun();
    }
    @Override
    public void process(MeasurementStore store) throws Exception {
        delegate.process(store);
    }

    @Override
    public void finish() {
        delegate.finish();
    }
    
    @Override
    public long getRxTotal() {
        // These totals are not taken from the delegate and are read as zero here.
        return 0;
    }
    
    @Override
    public long getTxTotal() {
        return 0;
    }

    /**
     * Persisted query marks; each setter writes the preference first and then the field, so the
     * in-memory mark matches what the next instance loads.
     */
    static class UsageCheckpoint {
        enum NetworkType {MOBILE, WIFI}
        private long mobileMark;
        private long wifiMark;
        private long savedTime;

        UsageCheckpoint() {
            loadMarks();
        }

        private void loadMarks() {
            // The current time is the default when no mark has been saved.
            long now = SystemStats.getCurrentTimeMillis();
        	mobileMark = PrefsKeys.getAppUsageMobileQueryTs(now);
            wifiMark = PrefsKeys.getAppUsageWifiQueryTs(now);
            savedTime = PrefsKeys.getAppUsageQueryTs(now);
        }

        /**
         * Moves the mark for the given network type to ts and persists it.
         */
        void recordDelta(long ts, UsageCheckpoint.NetworkType type) {
            switch (type) {
                case MOBILE:
                    setMobileMark(ts);
                    break;
                case WIFI:
                    setWifiMark(ts);
                    break;
            }
        }

        long getMobileMark() {
            return mobileMark;
        }

        void setMobileMark(long ts) {
        	PrefsKeys.setAppUsageMobileQueryTs(ts);
            mobileMark = ts;
        }

        long getWifiMark() {
            return wifiMark;
        }

        void setWifiMark(long ts) {
        	PrefsKeys.setAppUsageWifiQueryTs(ts);
            wifiMark = ts;
        }

        void setSavedTime(long ts) {
        	PrefsKeys.setAppUsageQueryTs(ts);
            savedTime = ts;
        }
    }
}
