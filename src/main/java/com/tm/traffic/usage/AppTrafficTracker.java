/*
 * Tracks bytes sent and received per Android uid, plus device-wide totals and tethering, and turns
 * them into time-bucketed usage records. Counter readings go from readCounters into
 * computeTraffic. computeTraffic books mobile or total diffs on the total entry (uid 1), per-app
 * values through recordUids and tethering deltas on uids 5, 7, 10 and 11, all kept in uidEntries
 * under one reentrant lock. normalizeBuckets adjusts app records that overrun their total bucket,
 * and mergeRecords folds adjacent tracked records from the same hour. setListener loads stored
 * traces and restores saved deltas; in the task cycle shouldRun snapshots and resets, process
 * stores the snapshot and finish clears it.
 */
package com.tm.traffic.usage;

import android.content.Intent;
import android.net.TrafficStats;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.MeasurementStore;
import com.tm.consent.NetworkIdNames;
import com.tm.consent.Task;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.BroadcastListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.network.NetworkStatsReader;
import com.tm.network.TetheringTraffic;
import com.tm.network.TrafficCounter;
import com.tm.prefs.PrefsEditor;
import com.tm.prefs.PrefsKeys;
import com.tm.personalization.PermissionModule;
import com.tm.system.api.PackageSource;
import com.tm.wifi.WifiTrafficSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * One instance serves as task, wifi traffic source, broadcast listener and usage tracker, so all
 * these entry points meet on the same uidEntries and counters; the public entry points that change
 * uidEntries take lock.
 */
public class AppTrafficTracker
    implements Task, WifiTrafficSource, BroadcastListener, UsageTracker
{
    /**
     * Two adjacent tracked records of the same kind merge only when they are less than one hour
     * apart and fall in the same hour of day.
     */
    private static final long MERGE_WINDOW_MS = 3_600_000L;
    /**
     * Minimum elapsed-realtime gap between saveState calls made from computeTraffic, so
     * preferences are written at most about once a minute while traffic keeps flowing.
     */
    private static final long SAVE_INTERVAL_MS = 60_000L;
    /**
     * Fixed uids whose entries initUidEntries creates up front, next to the total and tethering
     * entries.
     */
    private static final int MEDIA_SERVER_UID = 1013;
    private static final int DRM_SERVER_UID = 1019;
    /**
     * Mobile diffs more than 10% above the matching total diffs are treated as invalid; with a
     * total rx diff of 1000, a mobile rx diff of 1100 passes and 1101 is discarded.
     */
    private static final double MOBILE_RATIO_LIMIT = 1.1;

    /**
     * Snapshot of uidEntries taken in shouldRun, handed to the store in process and emptied in
     * finish.
     */
    private Hashtable<Integer, TrafficTrace> entryCopies = new Hashtable<>();
    /**
     * Guards uidEntries and the counter state; because it is reentrant, handleUid can call start
     * while already holding it.
     */
    private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Bucket index passed to appendServerData and getPeriodUsage.
     */
    private int bucket = 1;
    /**
     * Starts as the first constant, Month, so start uses getPeriodUsage unless this holds Day.
     */
    private Period period = Period.values()[0];
    private Date startDate;
    /**
     * Set for the listed models; readCounters then fills the snapshot from NetworkStatsReader
     * through legacyCounters instead of from TrafficStats.
     */
    private boolean legacyDevice = false;
    private com.tm.network.TrafficCounters legacyCounters = null;
    /**
     * Reused holder for the latest counter reading; computeTraffic and loadTotals overwrite it
     * through readCounters.
     */
    private Snapshot current = null;
    /**
     * Baselines from the previous reading; -1 means there is none yet, so the next diff is skipped
     * and the baseline is taken from the current reading.
     */
    private long lastTotalRx = -1;
    private long lastMobileRx = -1;
    private long lastTotalTx = -1;
    private long lastMobileTx = -1;
    /**
     * Bytes booked on the total entry since the last shouldRun or stop, split into mobile and
     * non-mobile; saved under the bck.d keys so loadTotals can restore them.
     */
    private long deltaMobileRx = 0;
    private long deltaMobileTx = 0;
    private long deltaWifiRx = 0;
    private long deltaWifiTx = 0;
    /**
     * Elapsed realtime of the last periodic saveState; because it starts at 0, the first save
     * waits until elapsed realtime passes one minute.
     */
    private long lastFlush = 0;
    /**
     * Gates loaded from PermissionModule: the first two allow per-app recording on mobile and
     * non-mobile passes, the next two allow booking mobile and non-mobile diffs on the total
     * entry, and uidIntentEnabled allows uid reassignment from intents.
     */
    private boolean foregroundEnabled = true;
    private boolean backgroundEnabled = true;
    private boolean totalEnabled = true;
    private boolean tetheringEnabled = true;
    private boolean uidIntentEnabled = false;

    /**
     * Traces keyed by uid; keys 1, 5, 7, 10, 11, 1013 and 1019 are seeded by initUidEntries, app
     * uids are added as traffic appears, and moved entries get keys from 100000 up.
     */
    private final Hashtable<Integer, TrafficTrace> uidEntries;
    /**
     * Built by start; visibleRecords and packageNames are parallel, so entry i of one belongs to
     * entry i of the other.
     */
    private List<UsageTotals> visibleRecords;
    private List<String> packageNames;
    /**
     * Size of the uid list from the last non-null setUids call, reported as UIDsReg.
     */
    private int uidCount;
    /**
     * Roaming state handed to every updateEntry call; it starts from the SIM roaming state and
     * setEnabled changes it.
     */
    private boolean roamingFlag;
    /**
     * Per-app totals for uids above 12 with nonzero counters, refilled on every recordUids pass
     * and serialised by saveState.
     */
    private final android.util.SparseArray<TrafficCounters> appCounters;
    /**
     * Tethering counter source, refreshed by computeTraffic on SDK levels below N.
     */
    private TetheringTraffic tetherStats;

    /**
     * Picks the counter source, loads the gates, seeds the fixed entries and then registers for
     * broadcasts; register runs last, after every field it may touch is set.
     */
    public AppTrafficTracker()
    {
        // these models have their counters read through NetworkStatsReader
        if (android.os.Build.MODEL != null
            && (android.os.Build.MODEL.startsWith("GT-S5570") || android.os.Build.MODEL.startsWith("GT-S5660")
                || android.os.Build.MODEL.startsWith("GT-S5670") || android.os.Build.MODEL.startsWith("GT-S5830")))
        {
            legacyDevice = true;
            legacyCounters = new com.tm.network.TrafficCounters();
        }
        else
            legacyDevice = false;
        
        current = new Snapshot();
        uidEntries = new Hashtable<Integer, TrafficTrace>(30);

        // Without a permission module, every gate keeps its default: the four recording gates stay
        // on and uid reassignment stays off.
        PermissionModule permissions = Monitor.getPermissionModule();
        if (permissions != null)
        {
            foregroundEnabled = permissions.isAppsMobileData();
            backgroundEnabled = permissions.isAppsWifiData();
            totalEnabled = permissions.isTotalMobileData();
            tetheringEnabled = permissions.isTotalWifiData();
            uidIntentEnabled = permissions.isAppsCleanup();
        }

        initUidEntries();
        roamingFlag = NetworkUtil.isSimRoaming();
        appCounters = new android.util.SparseArray<TrafficCounters>(10);
        tetherStats = new TetheringTraffic();
        register();
    }

    /**
     * Resets to a clean slate: baselines go back to -1 and deltas to 0, both in memory and in
     * preferences, and uidEntries keeps only the seeded entries, so app traces held in memory are
     * dropped.
     */
    @Override
    public void stop()
    {
        lock.lock();
        try
        {
            deltaWifiRx = 0;
            deltaWifiTx = 0;
            deltaMobileRx = 0;
            deltaMobileTx = 0;
            lastMobileRx = -1;
            lastMobileTx = -1;
            lastTotalRx = -1;
            lastTotalTx = -1;
            
            // A failed preference write is logged and does not stop the in-memory reset that
            // follows.
            try
            {
                PrefsEditor editor = new PrefsEditor();
                editor.putLong("bck.mr", -1);
                editor.putLong("bck.mt", -1);
                editor.putLong("bck.tr", -1);
                editor.putLong("bck.tt", -1);
                editor.putLong("bck.dmr", 0);
                editor.putLong("bck.dmt", 0);
                editor.putLong("bck.dwr", 0);
                editor.putLong("bck.dwt", 0);
                editor.apply();
            }
            catch (Exception e)
            {
                Monitor.logError(e);
            }

            initUidEntries();
            notifyMonitor();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Clears the table and seeds the seven fixed entries, all non-roaming; loaders must run this
     * first, because a loaded trace with the same uid then replaces the seeded one through put.
     */
    private void initUidEntries()
    {
        uidEntries.clear();
        TrafficTrace total = new TrafficTrace(1, "Total Traffic");
        total.roaming = false;
        uidEntries.put(total.getUid(), total);

        TrafficTrace tetherHotspot = new TrafficTrace(5,
                "Tethering Traffic (WiFi Hotspot)");
        tetherHotspot.roaming = false;
        uidEntries.put(tetherHotspot.getUid(), tetherHotspot);

        TrafficTrace tetherUsb = new TrafficTrace(7, "Tethering Traffic (USB)");
        tetherUsb.roaming = false;
        uidEntries.put(tetherUsb.getUid(), tetherUsb);

        TrafficTrace tetherBt = new TrafficTrace(10, "Tethering Traffic (BlueTooth)");
        tetherBt.roaming = false;
        uidEntries.put(tetherBt.getUid(), tetherBt);

        TrafficTrace tetherUnknown = new TrafficTrace(11, "Tethering Traffic (Unknown)");
        tetherUnknown.roaming = false;
        uidEntries.put(tetherUnknown.getUid(), tetherUnknown);

        TrafficTrace mediaServer = new TrafficTrace(MEDIA_SERVER_UID, "Android Media Server");
        mediaServer.roaming = false;
        uidEntries.put(mediaServer.getUid(), mediaServer);

        TrafficTrace drmServer = new TrafficTrace(DRM_SERVER_UID, "Android DRM Server");
        drmServer.roaming = false;
        uidEntries.put(drmServer.getUid(), drmServer);
    }

    /**
     * Appends an AppData block holding version 3, the counts of traces, visible records and
     * registered uids, every trace's server data, the build time in ms as dl, and the tethering
     * interface names; nothing is appended when no trace writes any data.
     */
    @Override
    public void appendUsageJson(StringBuilder url)
    {
        if (url == null)
            return;

        lock.lock();
        try
        {
            // Taken before removeStaleUids and normalizeBuckets, so dl also covers their cost, not
            // just serialisation.
            long startTime = SystemStats.getElapsedRealtime();
            removeStaleUids();
            // Normalising first brings the counters up to date and reconciles app records with the
            // total before they are serialised.
            normalizeBuckets();

            PackageSource packageSource = ServiceRegistry.getPackageApi();
            StringBuilder buffer = new StringBuilder();
            for (TrafficTrace trace : uidEntries.values())
                trace.appendServerData(buffer, bucket, packageSource);

            if (buffer.length() > 0)
            {
                url.append("AppData{v{");
                url.append(3);
                url.append("}");

                if (uidEntries != null)
                {
                    url.append("UIDs{");
                    url.append(uidEntries.size());
                    url.append("}");
                }

                // Stays absent until start has built visibleRecords at least once.
                if (visibleRecords != null)
                {
                    url.append("UIDsVis{");
                    url.append(visibleRecords.size());
                    url.append("}");
                }

                url.append("UIDsReg{");
                url.append(uidCount);
                url.append("}");

                url.append(buffer.toString());

                url.append("dl{");
                url.append(SystemStats.getElapsedRealtime() - startTime);
                url.append("}");

                if (tetherStats != null)
                {
                    url.append("tif{");
                    url.append(tetherStats.getInterfaceNames());
                    url.append("}");
                }

                url.append("}");
            }
        }
        catch (Exception e)
        {
            // The block may already be partly appended when this runs; a closing brace and
            // exception{message} are appended after whatever was written.
            Monitor.logError(e);
            url.append("}exception{");
            url.append(e.getMessage());
            url.append("}");
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Runs a computeTraffic pass without a caller list; the nonzero flag is what lets the pass run
     * at all, and unless updateEntry on the total entry returns 0 it also makes the pass visit
     * every known uid.
     */
    private void recordTraffic(long duration, boolean mobile, int flags)
    {
        computeTraffic(null, duration, mobile, flags);
    }

    /**
     * Takes the list of uids in use and passes flag 0, so only those uids are read unless the
     * total entry's updateEntry returns a nonzero flag; a null list with flag 0 makes
     * computeTraffic do nothing.
     */
    @Override
    public void setUids(ArrayList<Integer> uids, long duration, boolean mobile)
    {
        lock.lock();
        try
        {
            if (uids != null)
                uidCount = uids.size();

            computeTraffic(uids, duration, mobile, 0);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Zeroes the snapshot, then fills it from TrafficStats, or on the legacy models from
     * NetworkStatsReader; on a legacy model at SDK Q or above it stays all zero.
     */
    private void readCounters(Snapshot accumulator)
    {
        accumulator.reset();
        if (!legacyDevice)
        {
            // TrafficStats reports -1 for an unsupported counter; against a positive baseline that
            // gives a negative diff, which computeTraffic zeroes before re-basing.
            accumulator.rxTotal = TrafficStats.getTotalRxBytes();
            accumulator.rxMobile = TrafficStats.getMobileRxBytes();
            accumulator.txTotal = TrafficStats.getTotalTxBytes();
            accumulator.txMobile = TrafficStats.getMobileTxBytes();

        }
        else
        {
            if (ServiceRegistry.getSdkVersion() < android.os.Build.VERSION_CODES.Q) 
            {
                NetworkStatsReader.updateCounters(legacyCounters);
                accumulator.rxTotal = legacyCounters.getTotalRx();
                accumulator.rxMobile = legacyCounters.getMobileRx();
                accumulator.txTotal = legacyCounters.getTotalTx();
                accumulator.txMobile = legacyCounters.getMobileTx();
            }
        }
    }

    /**
     * Core accounting pass. It reads the counters, derives diffs against the baselines and books
     * them on the total entry, then on app uids and tethering entries, and saves state at most
     * once a minute. The update flag is threaded through the updateEntry calls and replaced by the
     * value the total entry returns.
     */
    private void computeTraffic(ArrayList<Integer> packagesInUse, long timeStamp, boolean isMobile,
            int update)
    {
        // With all four gates off nothing is read, so the baselines do not move either.
        if (!foregroundEnabled && !backgroundEnabled && !totalEnabled && !tetheringEnabled)
            return;

        if ((packagesInUse != null) || (update != 0))
        {
            try
            {
                readCounters(current);

                // -1 marks a diff that could not be computed because no baseline existed.
                long rxTotalDiff = -1;
                long rxMobileDiff = -1;
                long txTotalDiff = -1;
                long txMobileDiff = -1;

                if ((lastTotalRx >= 0) && (lastTotalTx >= 0))
                {
                    rxTotalDiff = current.rxTotal - lastTotalRx;
                    txTotalDiff = current.txTotal - lastTotalTx;
                }

                // The mobile baseline must be strictly positive, unlike the total one, so a zero
                // mobile reading yields no mobile diff.
                if ((lastMobileRx > 0) && (lastMobileTx > 0))
                {
                    rxMobileDiff = current.rxMobile - lastMobileRx;
                    txMobileDiff = current.txMobile - lastMobileTx;
                }

                // mobile deltas clearly above the total deltas are not trusted
                if (((rxMobileDiff > rxTotalDiff * MOBILE_RATIO_LIMIT ) || (txMobileDiff > txTotalDiff * MOBILE_RATIO_LIMIT)))
                {
                    // When the total diff is still -1 for lack of a baseline, any mobile diff
                    // above -1.1 trips the test, so mobile diffs are dropped until both baselines
                    // exist.
                    rxMobileDiff = -1;
                    txMobileDiff = -1;
                }

                // Negative diffs come from a missing baseline or from a counter that went down;
                // both directions are then zeroed and re-based on the current reading. Example:
                // baseline 5000 and reading 200 give -4800, so 0 is booked and the baseline
                // becomes 200.
                if ((rxTotalDiff < 0) || (txTotalDiff < 0))
                {
                    rxTotalDiff = 0;
                    txTotalDiff = 0;
                    lastTotalRx = current.rxTotal;
                    lastTotalTx = current.txTotal;
                }

                // Same rule for the mobile pair, which also covers diffs dropped by the ratio
                // check above.
                if ((rxMobileDiff < 0) || (txMobileDiff < 0))
                {
                    rxMobileDiff = 0;
                    txMobileDiff = 0;
                    lastMobileRx = current.rxMobile;
                    lastMobileTx = current.txMobile;
                }

                if (totalEnabled || tetheringEnabled)
                {
                    TrafficTrace total = uidEntries.get(1);
                    if (total != null)
                    {
                        // The kind of the last stored record chooses which diff pair is booked;
                        // the isMobile argument decides only while the total entry has no record.
                        UsageSnapshot latest = total.getLastEntry();
                        boolean latestMobile;
                        if (latest != null)
                            latestMobile = latest.mobile;
                        else
                            latestMobile = isMobile;

                        if (latestMobile && totalEnabled)
                        {
                            update = total.updateEntry(timeStamp, isMobile, rxMobileDiff, txMobileDiff, roamingFlag,
                                    update, "total traffic");
                            // The mobile baseline advances only in this branch or in the reset
                            // above, so during non-mobile passes mobile bytes keep adding up
                            // against the old baseline.
                            lastMobileRx = current.rxMobile;
                            lastMobileTx = current.txMobile;
                            deltaMobileRx += rxMobileDiff;
                            deltaMobileTx += txMobileDiff;
                        }
                        else if (!latestMobile && tetheringEnabled)
                        {
                            update = total.updateEntry(timeStamp, isMobile, rxTotalDiff, txTotalDiff, roamingFlag,
                                    update, "total traffic");
                            deltaWifiRx += rxTotalDiff;
                            deltaWifiTx += txTotalDiff;
                        }

                        // Total baselines advance whenever the total entry exists, even when
                        // neither gate allowed booking.
                        lastTotalRx = current.rxTotal;
                        lastTotalTx = current.txTotal;
                    }
                }

                // A caller's list is used directly, so the uids added below land in the caller's
                // own ArrayList.
                ArrayList<Integer> uids = null;
                if (packagesInUse == null)
                    uids = new ArrayList<Integer>(uidEntries.size());
                else
                    uids = packagesInUse;

                // add all known uids
                if (update != 0)
                {
                    // Duplicates are skipped, so each uid is read only once in the pass.
                    Enumeration<Integer> ids = uidEntries.keys();
                    while (ids.hasMoreElements())
                    {
                        Integer next = ids.nextElement();
                        if (!uids.contains(next))
                            uids.add(next);
                    }
                }

                recordUids(timeStamp, isMobile, update, uids);

                // Tethering is tracked only below SDK N. The tethering source's getUid selects the
                // one entry that gets the deltas: 1 is hotspot (uid 5), 2 USB (7), 3 Bluetooth
                // (10) and 4 unknown (11); the other three still get an updateEntry call with zero
                // bytes.
                if (ServiceRegistry.getSdkVersion() < android.os.Build.VERSION_CODES.N)
                {
                    tetherStats.refresh();
                    if (tetherStats.getUid() == 1)
                    {
                        // The hotspot entry is always recorded with mobile set to true, whatever
                        // isMobile says.
                        recordTethering(5, tetherStats.getRxDelta(), tetherStats.getTxDelta(), timeStamp,
                                true, update);
                    }
                    else
                    {
                        recordTethering(5, 0, 0, timeStamp, true, update);
                    }

                    if (tetherStats.getUid() == 2)
                    {
                        recordTethering(7, tetherStats.getRxDelta(), tetherStats.getTxDelta(), timeStamp,
                                isMobile, update);
                    }
                    else
                    {
                        recordTethering(7, 0, 0, timeStamp, isMobile, update);
                    }

                    if (tetherStats.getUid() == 3)
                    {
                        recordTethering(10, tetherStats.getRxDelta(), tetherStats.getTxDelta(), timeStamp,
                                isMobile, update);
                    }
                    else
                    {
                        recordTethering(10, 0, 0, timeStamp, isMobile, update);
                    }

                    if (tetherStats.getUid() == 4)
                    {
                        recordTethering(11, tetherStats.getRxDelta(), tetherStats.getTxDelta(), timeStamp,
                                isMobile, update);
                    }
                    else
                    {
                        recordTethering(11, 0, 0, timeStamp, isMobile, update);
                    }
                }

                notifyMonitor();

                // Because the gap is taken as an absolute value, a lastFlush ahead of now also
                // counts as elapsed time.
                long now = SystemStats.getElapsedRealtime();
                long diff = Math.abs(now - lastFlush);
                if (diff > SAVE_INTERVAL_MS)
                {
                    lastFlush = now;
                    saveState();
                }
            }
            catch (Exception e)
            {
                // Any failure ends the pass after logging; steps already done, such as moved
                // baselines, are kept.
                Monitor.logError(e);
            }
        }
    }

    /**
     * Books a tethering delta on one of the seeded tethering entries; a missing entry is skipped
     * without a message.
     */
    private void recordTethering(int uid, long rxTotalDiff, long txTotalDiff, long timeStamp,
            boolean isMobile, int update)
    {
        TrafficTrace trace = uidEntries.get(uid);
        if (trace != null)
        {
            trace.updateEntry(timeStamp, isMobile, rxTotalDiff, txTotalDiff, roamingFlag, update,
                    "tethering traffic");
        }
    }

    /**
     * Persists the four deltas and the per-app totals as uid|homeRx|homeTx|roamingRx|roamingTx
     * records each ended by #; uid 10123 with 500, 20, 0, 0 becomes 10123|500|20|0|0#. Baselines
     * are written by shouldRun and stop, not here.
     */
    private void saveState()
    {
        try
        {
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("bck.dmr", deltaMobileRx);
            editor.putLong("bck.dmt", deltaMobileTx);
            editor.putLong("bck.dwr", deltaWifiRx);
            editor.putLong("bck.dwt", deltaWifiTx);
            if (appCounters != null)
            {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < appCounters.size(); i++)
                {
                    int uid = appCounters.keyAt(i);
                    TrafficCounters count = appCounters.valueAt(i);
                    b.append(uid);
                    b.append("|");
                    b.append(count.homeRx);
                    b.append("|");
                    b.append(count.homeTx);
                    b.append("|");
                    b.append(count.roamingRx);
                    b.append("|");
                    b.append(count.roamingTx);
                    b.append("#");
                }

                editor.putString("bck.dapps", b.toString());
            }
            editor.apply();
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
    }

    /**
     * Reads per-uid byte values for each listed uid, books the positive ones and creates traces
     * for new uids; runs only when the gate for the current network kind is on.
     */
    private void recordUids(long timestamp, boolean mobile, int update, ArrayList<Integer> uids)
    {
        if ((foregroundEnabled && mobile) || (backgroundEnabled && !mobile))
        {
            try
            {
                // Cleared on every pass, so saveState sees only apps that had traffic in the
                // latest pass.
                appCounters.clear();
                long start = SystemStats.getCurrentTimeMillis();
                for (Integer uidPointer : uids)
                {
                    int uid = uidPointer.intValue();
                    long rxDiff = TrafficStatsReader.getRxBytes(uid, start);
                    long txDiff = TrafficStatsReader.getTxBytes(uid, start);

                    // A uid with no positive rx or tx is skipped entirely: no trace is created and
                    // no record is added.
                    if ((rxDiff > 0) || (txDiff > 0))
                    {
                        TrafficTrace trace;
                        try
                        {
                            trace = uidEntries.get(uidPointer);
                        }
                        catch (Exception e)
                        {
                            Monitor.logError(e);
                            continue;
                        }

                        // A new trace is stored only after updateAppInfo and its first record
                        // succeed; if either fails, the uid stays out of the table for this pass.
                        if (trace == null)
                        {
                            try
                            {
                                trace = new TrafficTrace(uid);
                                trace.updateAppInfo();
                                trace.updateEntry(timestamp, mobile, rxDiff, txDiff, roamingFlag, update,
                                        null);

                                uidEntries.put(uidPointer, trace);
                            }
                            catch (Exception e)
                            {
                                Monitor.logError(e);
                                continue;
                            }
                        }
                        else
                        {
                            trace.updateEntry(timestamp, mobile, rxDiff, txDiff, roamingFlag, update,
                                    null);
                        }

                        // Only uids above 12 are persisted as per-app totals, which keeps the
                        // seeded low ids out; the media and DRM server uids pass this test.
                        if (uid > 12)
                        {
                            TrafficCounters count = trace.getTotals();
                            if (count.homeRx > 0 || count.homeTx > 0 || count.roamingRx > 0
                                    || count.roamingTx > 0)
                            {
                                appCounters.put(uid, count);
                            }
                        }

                    }
                }
            }
            catch (Exception e)
            {
                Monitor.logError(e);
            }
        }
    }

    /**
     * Called after each accounting pass, after stop and after loading; does nothing when there is
     * no monitor component.
     */
    private void notifyMonitor()
    {
        TelemetryMonitor monitor = Monitor.getMonitorComponent();
        if (monitor != null)
        {
            monitor.stopSensors();
        }
    }

    /**
     * Drops traces of uids above 12 that are not known ids and have no package name; uids from
     * 100000 up, which handleUid assigns, are kept. Removing entries while enumerating works
     * because Hashtable key enumerations are not fail-fast.
     */
    private void removeStaleUids()
    {
        PackageSource packageSource = ServiceRegistry.getPackageApi();
        if (packageSource == null)
            return;

        Enumeration<Integer> uids = uidEntries.keys();
        while (uids.hasMoreElements())
        {
            Integer uid = uids.nextElement();
            int uidPointer = uid.intValue();
            if (uidPointer > 12 && !NetworkIdNames.isKnownId(uidPointer))
            {
                if (packageSource.getPackageNameForUid(uid) == null)
                {
                    if (uidPointer >= 100000)
                        continue;
                    uidEntries.remove(uid);
                }
            }
        }
    }

    /**
     * Returns a new map holding the same TrafficTrace objects, built without taking the lock;
     * callers can iterate it freely, but changes to a trace are shared.
     */
    public Map<Integer, TrafficTrace> getUidEntries()
    {
        return new HashMap<Integer, TrafficTrace>(uidEntries);
    }

    /**
     * Rebuilds visibleRecords and packageNames. It normalises, drops stale uids, then adds each
     * non-roaming trace with recent usage for the period. Traces from uid 12 up are also summed
     * into totals, and the total minus that sum and the tethering records becomes one extra
     * record, listed with uid 6's package name.
     */
    @Override
    public void start()
    {
        lock.lock();
        try
        {
            normalizeBuckets();
            SystemStats.getElapsedRealtime();
            UsageTotals totals = new UsageTotals(3, true, false);

            removeStaleUids();
            int size = uidEntries.size();
            // Fresh lists replace the old ones, so an exception part way through leaves them
            // partly filled.
            visibleRecords = new ArrayList<UsageTotals>(size);
            packageNames = new ArrayList<String>(size);

            Enumeration<Integer> uids = uidEntries.keys();
            UsageTotals total = null;
            UsageTotals tethering = null;
            UsageTotals tetheringUsb = null;
            UsageTotals tetheringUnknown = null;
            UsageTotals tetheringBt = null;

            // Entries follow Hashtable enumeration order, so the lists have no defined order
            // except that the derived record comes last.
            while (uids.hasMoreElements())
            {
                Integer uid = uids.nextElement();
                TrafficTrace trace = uidEntries.get(uid);
                if (trace.roaming)
                    continue;

                if (!trace.hasRecentUsage())
                    continue;

                UsageTotals item;
                if (period == Period.Day)
                    item = trace.getTodayUsage();
                else
                    item = trace.getPeriodUsage(bucket);

                // Uid 12 and up count as apps, including the media and DRM server entries; the
                // other low uids are listed but not subtracted.
                if (trace.getUid() >= 12)
                {
                    totals.add(item);
                }
                else if (trace.getUid() == 1)
                {
                    total = item;
                }
                else if (trace.getUid() == 5)
                {
                    tethering = item;
                }
                else if (trace.getUid() == 7)
                {
                    tetheringUsb = item;
                }
                else if (trace.getUid() == 10)
                {
                    tetheringBt = item;
                }
                else if (trace.getUid() == 11)
                {
                    tetheringUnknown = item;
                }

                visibleRecords.add(item);

                // Throws if getPackageApi() returns null; the outer catch then ends the rebuild with
                // a partial list.
                String packageName = ServiceRegistry.getPackageApi().getPackageNameForUid(item.getType());
                if (packageName == null)
                    packageName = "Package name unknown";

                packageNames.add(packageName);
            }

            if (total != null)
            {
                UsageTotals unknown = new UsageTotals(6, false, false);
                unknown.copyFrom(total);
                unknown.subtract(totals);

                if (tethering != null)
                    unknown.subtract(tethering);

                if (tetheringUsb != null)
                    unknown.subtract(tetheringUsb);

                if (tetheringUnknown != null)
                    unknown.subtract(tetheringUnknown);

                if (tetheringBt != null)
                    unknown.subtract(tetheringBt);

                unknown.clampNegatives();

                visibleRecords.add(unknown);
                // Unlike the per-trace names above, a null name here is added as it is.
                String packageName = ServiceRegistry.getPackageApi().getPackageNameForUid(6);
                packageNames.add(packageName);
            }
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Builds a table of new TrafficTrace objects made from each entry after normalising, and marks
     * each original as reported; on an exception the copy holds the entries done so far.
     */
    private Hashtable<Integer, TrafficTrace> copyEntries()
    {
        // Sized from uidEntries before the lock is taken; the size serves only as a capacity hint.
        Hashtable<Integer, TrafficTrace> copy = new Hashtable<Integer, TrafficTrace>(uidEntries.size());
        lock.lock();
        try
        {
            removeStaleUids();
            normalizeBuckets();
            Enumeration<Integer> uids = uidEntries.keys();
            while (uids.hasMoreElements())
            {
                Integer uid = uids.nextElement();
                TrafficTrace trace = uidEntries.get(uid);
                copy.put(uid, new TrafficTrace(trace));
                trace.markAllReported();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            lock.unlock();
        }
        return copy;
    }

    /**
     * Hands the snapshot from the latest shouldRun to the store; called before any shouldRun, or
     * after finish, it passes an empty table.
     */
    @Override
    public void process(MeasurementStore listener) throws Exception
    {
        listener.saveTraceEntries(entryCopies);
    }

    /**
     * Takes the snapshot, zeroes the deltas and persists the baselines together with the zeroed
     * deltas, so booking starts again from here; always returns true.
     */
    @Override
    public boolean shouldRun()
    {
        entryCopies = copyEntries();
        deltaMobileRx = 0;
        deltaMobileTx = 0;
        deltaWifiRx = 0;
        deltaWifiTx = 0;

        try
        {
            PrefsEditor editor = new PrefsEditor();

            // Only positive baselines are written, so a -1 or 0 in memory leaves the saved value
            // in place.
            if (lastMobileRx > 0)
                editor.putLong("bck.mr", lastMobileRx);

            if (lastMobileTx > 0)
                editor.putLong("bck.mt", lastMobileTx);

            if (lastTotalRx > 0)
                editor.putLong("bck.tr", lastTotalRx);

            if (lastTotalTx > 0)
                editor.putLong("bck.tt", lastTotalTx);

            editor.putLong("bck.dmr", deltaMobileRx);
            editor.putLong("bck.dmt", deltaMobileTx);
            editor.putLong("bck.dwr", deltaWifiRx);
            editor.putLong("bck.dwt", deltaWifiTx);
            editor.apply();
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }

        return true;
    }

    /**
     * Drops the snapshot once process has handed it to the store.
     */
    @Override
    public void finish()
    {
        entryCopies.clear();
    }

    /**
     * Reloads state: reseeds the table, loads stored traces by index 1 to count, restores totals
     * and per-app records from preferences, then runs a first pass with flag 0x10. A stored uid
     * replaces the seeded entry with the same uid.
     */
    @Override
    public void setListener(MeasurementStore listener)
    {
        // Taken before loading, so restored per-app records end at the moment loading began;
        // startDate dates the restored total records.
        long start = SystemStats.getCurrentTimeMillis();
        startDate = SystemStats.getCurrentDate();

        lock.lock();
        try
        {
            initUidEntries();
            int count = listener.countTraces();

            for (int i = 0; i < count; i++)
            {
                TrafficTrace trace = new TrafficTrace();
                int uid = trace.loadFromDatabase(listener, i + 1);
                uidEntries.put(uid, trace);
            }

            loadTotals(start);
            loadUidEntries(start);
            recordTraffic(SystemStats.getCurrentTimeMillis(), NetworkUtil.isMobileNetwork(false), 0x10);
            notifyMonitor();
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    private void loadTotals(long start)
    {
        UsageSnapshot mobileRecord = null;
        UsageSnapshot wifiRecord = null;
        try
        {
            TrafficTrace total = uidEntries.get(1);
            if (total == null)
                return;

            deltaMobileRx = PrefsKeys.getLong("bck.dmr", 0);
            deltaMobileTx = PrefsKeys.getLong("bck.dmt", 0);
            deltaWifiRx = PrefsKeys.getLong("bck.dwr", 0);
            deltaWifiTx = PrefsKeys.getLong("bck.dwt", 0);

            // These locals shadow the baseline fields, which this method leaves unchanged.
            long lastMobileRx = PrefsKeys.getLong("bck.mr", -1);
            long lastMobileTx = PrefsKeys.getLong("bck.mt", -1);
            long lastWifiRx = PrefsKeys.getLong("bck.tr", -1);
            long lastWifiTx = PrefsKeys.getLong("bck.tt", -1);

            // Only the non-mobile deltas are clamped at zero here.
            if (deltaWifiRx < 0)
                deltaWifiRx = 0;

            if (deltaWifiTx < 0)
                deltaWifiTx = 0;

            if ((deltaWifiRx > 0) || (deltaWifiTx > 0))
            {
                wifiRecord = new UsageSnapshot(startDate.getTime(), 0, 0, false, false);
                wifiRecord.rxBytes = deltaWifiRx;
                wifiRecord.txBytes = deltaWifiTx;
                wifiRecord.setTracked(true);
            }

            // The mobile diff runs from the saved baseline to the current counter, so it can
            // exceed the saved delta.
            readCounters(current);

            long rxMobileDiff = 0;
            long txMobileDiff = 0;
            long rxTotalDiff = 0;
            long txTotalDiff = 0;

            if ((lastMobileRx >= 0) && (lastMobileTx >= 0))
            {
                rxMobileDiff = current.rxMobile - lastMobileRx;
                txMobileDiff = current.txMobile - lastMobileTx;
            }

            if ((lastWifiRx >= 0) && (lastWifiTx >= 0))
            {
                rxTotalDiff = current.rxTotal - lastWifiRx;
                txTotalDiff = current.txTotal - lastWifiTx;
            }

            // The saved deltas win when the counter diff sum is smaller, or when mobile exceeds
            // total by more than 10%. Example: saved mobile rx baseline 5000 with the counter now
            // at 800, a tx diff of 0 and a saved delta of 300 rx, 0 tx; -4200 is below 300, so 300
            // is restored.
            if ((rxMobileDiff + txMobileDiff < deltaMobileRx + deltaMobileTx)
                    || ((rxMobileDiff > rxTotalDiff * MOBILE_RATIO_LIMIT) || (txMobileDiff > txTotalDiff
                            * MOBILE_RATIO_LIMIT)))
            {
                // saved values, only if they are higher
                rxMobileDiff = deltaMobileRx;
                txMobileDiff = deltaMobileTx;
            }

            if (rxMobileDiff < 0)
                rxMobileDiff = 0;

            if (txMobileDiff < 0)
                txMobileDiff = 0;

            if ((rxMobileDiff > 0) || (txMobileDiff > 0))
            {
                mobileRecord = new UsageSnapshot(startDate.getTime(), 0, 0, true, false);
                mobileRecord.rxBytes = rxMobileDiff;
                mobileRecord.txBytes = txMobileDiff;
                mobileRecord.tracked = true;
            }
        }
        catch (Exception e)
        {
        }

        // Records built before an exception are still added.
        TrafficTrace total = uidEntries.get(1);
        if (total != null)
        {
            if (wifiRecord != null)
                total.addEntry(wifiRecord);

            if (mobileRecord != null)
                total.addEntry(mobileRecord);
        }
    }

    /**
     * Parses the bck.dapps string from saveState back into one restored record per app, creating
     * traces for unknown uids. An empty string splits into a single empty part, which the length
     * check skips, and records without exactly five fields are ignored.
     */
    private void loadUidEntries(long start)
    {
        String[] dataKept = PrefsKeys.getStringOrDefault("bck.dapps", "").split("#");
        if (dataKept != null)
        {
            if (dataKept.length > 0)
            {
                for (String parts : dataKept)
                {
                    if (parts != null && parts.length() > 0)
                    {
                        String cube[] = parts.split("\\|");
                        if (cube != null && cube.length == 5)
                        {
                            try
                            {
                                // The byte fields are parsed as long; a malformed record throws
                                // NumberFormatException and is dropped without a message.
                                int trackUid = Integer.valueOf(cube[0]).intValue();
                                long rxMobile = Long.valueOf(cube[1]).longValue();
                                long txMobile = Long.valueOf(cube[2]).longValue();
                                long rxTotal = Long.valueOf(cube[3]).longValue();
                                long txTotal = Long.valueOf(cube[4]).longValue();

                                TrafficTrace trace = uidEntries.get(trackUid);
                                if (trace == null)
                                {
                                    trace = new TrafficTrace(trackUid);
                                    trace.updateAppInfo();
                                    uidEntries.put(trackUid, trace);
                                }

                                // Nonzero home bytes are restored alone and the roaming pair is
                                // dropped; roaming bytes are restored only when both home values
                                // are zero. Each record spans start-1 to start and is marked
                                // active, so mergeRecords skips a trace whose newest record it is.
                                if (rxMobile > 0 || txMobile > 0)
                                {
                                        UsageSnapshot record = new UsageSnapshot(start - 1, start, rxMobile,
                                                rxMobile, txMobile, txMobile, 3,
                                                1L, 1, true);
                                        record.tracked = true;
                                        record.active = true;
                                        record.initialized = false;
                                        trace.addEntry(record);
                                }
                                else if (rxTotal > 0 || txTotal > 0)
                                {
                                        UsageSnapshot record = new UsageSnapshot(start - 1, start, rxTotal,
                                                rxTotal, txTotal, txTotal, 1,
                                                1L, 1, true);
                                        record.tracked = true;
                                        record.active = true;
                                        record.initialized = false;
                                        trace.addEntry(record);
                                }
                            }
                            catch (NumberFormatException e)
                            {

                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Brings the counters up to date, then takes every untracked bucket of the total entry except
     * the newest. For each, it gathers untracked app and tethering records inside the bucket's
     * time range and adjusts them by ratio when their sum exceeds the bucket. Each bucket and
     * gathered record is marked tracked so it is handled once, and mergeRecords then compacts the
     * lists.
     */
    void normalizeBuckets()
    {
        TrafficTrace rx = uidEntries.get(1);
        // A nonzero flag makes this pass run even without a uid list.
        recordTraffic(SystemStats.getCurrentTimeMillis(), NetworkUtil.isMobileNetwork(false), 2);

        PriorityQueue<UsageSnapshot> rxApps = new PriorityQueue<UsageSnapshot>(10, new UsageComparator(1));
        PriorityQueue<UsageSnapshot> txApps = new PriorityQueue<UsageSnapshot>(10, new UsageComparator(2));

        // Throws when the total entry is missing; every caller shown catches and logs the
        // exception.
        List<UsageSnapshot> activities = rx.getEntries();
        for (int i = 0; i < activities.size() - 1; i++)
        {
            UsageSnapshot base = activities.get(i);
            if (base.isTracked())
                continue;

            Enumeration<Integer> uids = uidEntries.keys();

            long rxSum = 0;
            long txSum = 0;

            while (uids.hasMoreElements())
            {
                Integer uid = uids.nextElement();
                int uidPointer = uid.intValue();

                // Low uids other than tethering, the total itself included, are not summed; for
                // uid 2, untracked records older than the bucket end are only marked tracked.
                if (uidPointer < 12 && uidPointer != 5 && uidPointer != 7 && uidPointer != 10
                        && uidPointer != 11)
                {
                    if (uidPointer == 2)
                    {
                        TrafficTrace tr = uidEntries.get(uid);
                        List<UsageSnapshot> allEntries = tr.getEntries();
                        for (UsageSnapshot uRecord : allEntries)
                        {
                            if (uRecord.isTracked())
                                continue;

                            if (uRecord.timestamp < base.lastTimestamp)
                                uRecord.setTracked(true);

                        }
                    }
                }
                else
                {
                    TrafficTrace tr = uidEntries.get(uid);
                    List<UsageSnapshot> allEntries = tr.getEntries();
                    for (UsageSnapshot uRecord : allEntries)
                    {
                        if (uRecord.isTracked())
                            continue;

                        // A record belongs to the bucket when base.timestamp <= timestamp <
                        // base.lastTimestamp.
                        if (uRecord.timestamp < base.timestamp || uRecord.timestamp >= base.lastTimestamp)
                            continue;

                        rxApps.add(uRecord);
                        txApps.add(uRecord);
                        rxSum += uRecord.getRxBytes();
                        txSum += uRecord.getTxBytes();

                    }
                }
            }

            base.setTracked(true);
            long baseRx = base.getRxBytes();
            long baseTx = base.getTxBytes();
            long baseRxHalf = baseRx / 2;
            long baseTxHalf = baseTx / 2;
            // When the sum exceeds the bucket, records leave the queue in UsageComparator order.
            // Each keeps its bytes while the running kept sum stays within half the bucket; every
            // later one goes to scaleRx with (sum - kept) / (bucket - kept). Example: bucket 1000,
            // records 300, 400, 500 in that order: 300 is kept, then 400 and 500 each get 900 /
            // 700.
            boolean normalizeHalfRx = rxSum > baseRx;

            // Use reasonable estimate in Rx
            long rxRest = 0;
            while (rxApps.size() > 0)
            {
                UsageSnapshot poll = rxApps.poll();
                if (normalizeHalfRx == false || ((rxRest + poll.getRxBytes()) <= baseRxHalf))
                {
                    rxRest += poll.getRxBytes();
                }
                else 
                {
                    double rPart = rxSum - rxRest;
                    double rBase = baseRx - rxRest;
                    poll.scaleRx(rPart / rBase);
                }
                poll.setTracked(true);

            }

            // Tx uses the same keep-then-adjust order, calling rollOverTx with (sum - kept) /
            // (bucket - kept).
            long txRest = 0;
            // The Tx pass is gated like the Rx pass, on txSum exceeding baseTx.
            boolean normalizeHalfTx = txSum > baseTx;
            while (txApps.size() > 0)
            {
                UsageSnapshot poll = txApps.poll();
                if (normalizeHalfTx == false || ((txRest + poll.getTxBytes()) <= baseTxHalf))
                {
                    txRest += poll.getTxBytes();
                }
                else 
                {
                    double tPart = txSum - txRest;
                    double tBase = baseTx - txRest;
                    poll.rollOverTx(tPart / tBase);
                }
                poll.setTracked(true);

            }

            rxApps.clear();
            txApps.clear();
        }

        // Merging runs after all buckets are reconciled, because only tracked records can merge.
        mergeRecords();
    }

    /**
     * Walks each trace backwards from its newest record. An older record absorbs the newer one
     * when both are tracked, of the same kind, under an hour apart and in the same hour of day;
     * the newer one is then removed. A pair that cannot merge marks the newer record active, the
     * walk stops at the first record already active, and a trace whose newest record is active is
     * skipped.
     */
    private void mergeRecords()
    {
        Calendar last = new GregorianCalendar();
        Calendar current = new GregorianCalendar();

        Enumeration<Integer> ids = uidEntries.keys();
        while (ids.hasMoreElements())
        {
            Integer uid = ids.nextElement();
            TrafficTrace entry = uidEntries.get(uid);
            if (entry != null)
            {
                List<UsageSnapshot> entries = entry.getEntries();
                int mMax = 0;
                if (entries != null)
                    mMax = entries.size();

                if (entries == null || mMax < 2)
                    continue;

                UsageSnapshot prev = entries.get(mMax - 1);
                if (prev.active)
                    continue;

                // current always holds prev's time and last holds item's; the swap at the end of
                // each step keeps that pairing as the walk moves back.
                current.setTimeInMillis(prev.timestamp);

                int next = entries.size() - 2;
                while (next >= 0)
                {
                    UsageSnapshot item = entries.get(next);
                    last.setTimeInMillis(item.timestamp);

                    if (item.isTracked() && prev.isTracked())
                    {
                        if (item.isSameKind(prev))
                        {
                            long diff = Math.abs(current.getTimeInMillis() - last.getTimeInMillis());
                            // Example: 10:05 and 10:40 merge; 10:50 and 11:10 are twenty minutes
                            // apart but in different hours, so the 11:10 record is marked active
                            // instead.
                            if ((diff < MERGE_WINDOW_MS) && (current.get(Calendar.HOUR_OF_DAY) == last.get(Calendar.HOUR_OF_DAY)))
                            {
                                // The absorbed record sits at next+1 and is removed; the merged
                                // record then becomes prev for the next step.
                                item.merge(prev);
                                if (mMax > next + 1)
                                {
                                    entries.remove(next + 1);
                                }
                            }
                            else
                            {
                                prev.active = true;
                            }
                        }
                        else
                        {
                            prev.active = true;
                        }
                    }

                    if (item.active)
                    {
                        break;
                    }

                    next--;
                    prev = item;
                    Calendar tmp = current;
                    current = last;
                    last = tmp;
                }
            }
        }

    }

    /**
     * Stores the roaming state passed to updateEntry from the next pass on.
     */
    @Override
    public void setEnabled(boolean roaming)
    {
        roamingFlag = roaming;
    }

    /**
     * Day usage of the total entry for the given calendar day; throws when the total entry is
     * missing.
     */
    @Override
    public TrafficCounter getCounters(Calendar c)
    {
        TrafficTrace tt = uidEntries.get(1);
        return tt.getDayUsage(c);
    }

    /**
     * Non-mobile bytes booked on the total entry since the last shouldRun or stop, or restored at
     * load.
     */
    @Override
    public long getRxTotal()
    {
        return deltaWifiRx;
    }

    @Override
    public long getTxTotal()
    {
        return deltaWifiTx;
    }

    /**
     * These setters override the gate values loaded from PermissionModule in the constructor.
     */
    public void setForegroundEnabled(boolean enable)
    {
        foregroundEnabled = enable;
    }

    public void setBackgroundEnabled(boolean enable)
    {
        backgroundEnabled = enable;
    }

    public void setTotalEnabled(boolean enable)
    {
        totalEnabled = enable;
    }

    public void setTetheringEnabled(boolean enable)
    {
        tetheringEnabled = enable;
    }

    private void register()
    {
        Monitor.getInstance().getListenerRegistry().register(this);
    }

    /**
     * Undoes the registration made in the constructor.
     */
    public void unregister()
    {
        Monitor.getInstance().getListenerRegistry().unregister(this);
    }

    @Override
    public void onBroadcast(Intent aIntent)
    {
    }

    /**
     * Moves an app's trace to a new uid when uid reassignment is enabled and the intent carries a
     * uid of 10000 or more, the first Android application uid; smaller or missing uids are
     * ignored.
     */
    @Override
    public void handleIntent(Intent agent)
    {
        try
        {
            if (uidIntentEnabled)
                if (agent.hasExtra(Intent.EXTRA_UID))
                {
                    int uid = agent.getIntExtra(Intent.EXTRA_UID, -1);
                    if (uid >= 10000)
                        handleUid(uid);
                }
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
    }

    // replaces the uid of a matching entry by a random one from 100000 upwards
    private void handleUid(int uid)
    {
        try
        {
            lock.lock();
            if (uidIntentEnabled)
            {
                // Yields a value from 100000 to 199999, the range removeStaleUids leaves in place.
                int fakeUid = (int) (Math.random() * (double) 100000) + 100000;

                // The loop breaks right after changing the table, so the values iterator never
                // advances past the change.
                for (TrafficTrace tt : uidEntries.values())
                {
                    if (tt.getUid() == uid)
                    {
                        tt.setUid(fakeUid);
                        uidEntries.remove(uid);
                        uidEntries.put(fakeUid, tt);
                        tt.tethering = true;
                        // The store receives both the old and the new uid.
                        Monitor.getMeasurementStore().deleteTraceByUid(uid, fakeUid);
                        // start takes lock again, which the reentrant lock allows, and rebuilds
                        // the visible lists with the moved entry.
                        start();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Reporting period for start; Day selects today's usage, anything else selects the bucket's
     * period usage.
     */
    private enum Period
    {
        Month, Day
    }

    /**
     * One reading of the total and mobile counters, rx and tx.
     */
    private static class Snapshot
    {
        long rxTotal;
        long txTotal;
        long rxMobile;
        long txMobile;

        Snapshot()
        {
            reset();
        }

        void reset()
        {
            rxTotal = 0;
            txTotal = 0;
            rxMobile = 0;
            txMobile = 0;
        }
    }

}
