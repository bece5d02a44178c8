package com.tm.traffic.usage;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.diagnostics.Encoder;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;
import com.tm.network.TrafficCounter;
import com.tm.apps.AppInfos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Container for usage samples of an application.
 */
public class TrafficTrace {
    // List of usage samples
    private final List<UsageSnapshot> entries;

    // Aggregations keyed by day (see toDayKey) and by month (see toMonthKey)
    private final Hashtable<Integer, TrafficBase> dailyAggregates1;
    private final Hashtable<Integer, TrafficBase> dailyAggregates0;
    private final Hashtable<Integer, TrafficBase> monthlyAggregates;

    // Usage names
    private String appName;
    private String packageName;
    private int uid;

    // Status flags
    public boolean roaming;
    public boolean packageKnown;
    public boolean appNameKnown;
    public boolean tethering;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Creates a copy of owner's entries and aggregates.
     */
    TrafficTrace(TrafficTrace owner) {
        // The copy locks the source list while copying each snapshot, so concurrent appends cannot
        // break the loop.
        entries = Collections.synchronizedList(new ArrayList<UsageSnapshot>(owner.entries.size()));
        synchronized (owner.entries) {
            for (UsageSnapshot snapshot : owner.entries) {
                entries.add(snapshot.copy());
            }
        }

        dailyAggregates1 = new Hashtable<>(owner.dailyAggregates1.size());
        for (Integer key : Collections.list(owner.dailyAggregates1.keys())) {
            // The aggregates are cloned, so changes to the copy do not affect the owner; the
            // tethering and appNameKnown flags are not copied.
            dailyAggregates1.put(key, (TrafficBase) owner.dailyAggregates1.get(key).clone());
        }

        dailyAggregates0 = new Hashtable<>(owner.dailyAggregates0.size());
        for (Integer key : Collections.list(owner.dailyAggregates0.keys())) {
            dailyAggregates0.put(key, (TrafficBase) owner.dailyAggregates0.get(key).clone());
        }

        monthlyAggregates = new Hashtable<>(owner.monthlyAggregates.size());
        for (Integer key : Collections.list(owner.monthlyAggregates.keys())) {
            monthlyAggregates.put(key, (TrafficBase) owner.monthlyAggregates.get(key).clone());
        }

        roaming = owner.roaming;
        packageName = owner.packageName;
        packageKnown = owner.packageKnown;
        appName = owner.appName;
        uid = owner.uid;
    }

    TrafficTrace() {
        this.entries = Collections.synchronizedList(new ArrayList<UsageSnapshot>(10));
        this.dailyAggregates1 = new Hashtable<>(3);
        this.dailyAggregates0 = new Hashtable<>(3);
        this.monthlyAggregates = new Hashtable<>(2);

        this.appName = "";
        this.packageName = "";
        this.roaming = false;
        this.packageKnown = false;
        this.appNameKnown = false;
        this.tethering = false;
    }

    /**
     * Creates an empty trace for the given UID.
     *
     * @param uid uid of referencing usage
     */
    TrafficTrace(int uid) {
        this();
        this.uid = uid;
    }

    TrafficTrace(int uid, String name) {
        this(uid);
        this.appName = name;
        this.packageName = name;
    }

    public void setNames(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    protected List<UsageSnapshot> getEntries() {
        return entries;
    }

    public int getUid() {
        return uid;
    }

    void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Looks up the app info for this UID and updates application name and
     * package name
     */
    void updateAppInfo() {
        try {
            final PackageSource packageSource = ServiceRegistry.getPackageApi();

            // Defaults in case the UID cannot be resolved
            packageName = "Package name unknown";
            // These defaults stay in place if the lookup fails or throws.
            appName = "[UID=" + uid + "] Application name unknown";

            String[] pkgSet = packageSource.getPackagesForUid(uid);
            if (pkgSet != null) {
                // Only the first package of a shared UID is used.
                packageName = pkgSet[0];
                packageKnown = true;

                // Get application label
                AppInfos.AppEntry ai = packageSource.getApplicationInfo(pkgSet[0], PackageManager.GET_META_DATA);
                if (ai != null) {
                    CharSequence s = ai.getLabel();
                    if (s != null) {
                        appName = s.toString();
                        appNameKnown = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWarning("RO.DataTrace", "updateTextData: " + e.toString());
        }
    }

    UsageSnapshot getLastEntry() {
        // Returns null when there are no entries.
        if (entries != null && entries.size() > 0) {
            return entries.get(entries.size() - 1);
        }
        return null;
    }

    protected void addEntry(UsageSnapshot newEntry) {
        if (entries != null) {
            entries.add(newEntry);
        }
    }

    int updateEntry(long timestamp, boolean roaming, long rx, long tx, boolean mobile, int trafficState, CharSequence caller) {
        // For these four UIDs the incoming rx and tx readings are swapped before any processing,
        // so every stored counter and delta below already uses the swapped order.
        if ((uid == 5) || (uid == 10) || (uid == 7) || (uid == 11)) {
            long t = rx;
            rx = tx;
            tx = t;
        }

        int currentIdx = entries.size() - 1;
        try {
            if (currentIdx < 0) {
                entries.add(new UsageSnapshot(timestamp, rx, tx, roaming, mobile));
            } else {
                // verify consistency
                final UsageSnapshot currentEntry = entries.get(currentIdx);

                // For UID 1 the given values are the increments and no counter readings are kept
                long diffRx = rx, diffTx = tx;
                if (uid != 1) {
                    // endTime and windowSize hold the last raw rx and tx counter readings, so the
                    // difference is the traffic since the previous call; e.g. last rx 1000 and new
                    // rx 1500 give diffRx 500.
                    diffRx = rx - currentEntry.endTime;
                    diffTx = tx - currentEntry.windowSize;
                } else {
                    // UID 1 passes increments rather than counters, so its stored counter readings
                    // are always zeroed.
                    rx = 0;
                    tx = 0;
                }
                // A negative delta on either side (counter reset or wrap) discards both deltas, so
                // rx and tx are never credited separately for one step.
                if (diffRx < 0 || diffTx < 0) {
                    diffRx = 0;
                    diffTx = 0;
                }

                if (uid == 1) {
                    // roaming state changed
                    if (roaming != currentEntry.roaming) trafficState |= 0x01;
                    // network type changed
                    if (mobile != currentEntry.isMobile()) trafficState |= 0x20;

                    // Hour buckets come from integer division of epoch milliseconds by 3,600,000,
                    // so they follow UTC hour boundaries, not local time.
                    long lastHour = currentEntry.lastTimestamp / (60 * 60 * 1000);
                    long lastRecHour = timestamp / (60 * 60 * 1000);
                    // The casts to int keep the comparison consistent, since both hour values are
                    // compared after the same truncation.
                    if ((int) lastRecHour != (int) lastHour) {
                        // hour changed
                        trafficState |= 0x04;
                    } else {
                        if (timestamp - currentEntry.timestamp > 5 * 60 * 1000) {
                            // more than 5 minutes since the entry started
                            trafficState |= 0x02;
                        } else if (timestamp - currentEntry.timestamp < 0) {
                            // clock went backwards
                            trafficState |= 0x08;
                        }
                    }

                    // currentEntry comes from entries.get, which holds no null entries added by
                    // this class, so the null check only guards entries added through addEntry.
                    if ((currentEntry != null) && currentEntry.isTracked()) {
                        // entry is already tracked
                        trafficState |= 0x10;
                    }
                }

                // A nonzero state closes the current entry and starts a new one; the bits set
                // above for UID 1 are roaming change 0x01, more than 5 minutes 0x02, hour change
                // 0x04, clock backwards 0x08, already tracked 0x10 and network type change 0x20.
                if (trafficState != 0) {
                    // check for consistent state
                    if (!currentEntry.isTracked()) {
                        // The final delta goes into the closing entry only if it is untracked, has
                        // new bytes and was not flagged as already tracked.
                        if (((diffRx > 0) || (diffTx > 0)) && ((trafficState & 0x10) == 0)) {
                            // Active time per step is capped at 5 minutes; e.g. a 7-minute gap
                            // adds 300,000 ms and a 2-minute gap adds 120,000 ms.
                            if ((timestamp - currentEntry.lastTimestamp) < (5 * 60 * 1000)) {
                                currentEntry.sessionCount += timestamp - currentEntry.lastTimestamp;
                            } else {
                                currentEntry.sessionCount += 5 * 60 * 1000;
                            }

                            currentEntry.lastTimestamp = timestamp;
                            currentEntry.rxBytes += diffRx;
                            currentEntry.txBytes += diffTx;
                            currentEntry.endTime = rx;
                            currentEntry.windowSize = tx;

                            // carryCount counts transitions from idle to active, so consecutive
                            // active steps count once.
                            if (!currentEntry.displayOnWhileActive) {
                                currentEntry.carryCount++;
                            }
                            currentEntry.displayOnWhileActive = true;
                        } else if (uid == 1) {
                            currentEntry.lastTimestamp = timestamp;
                        }
                    }

                    final UsageSnapshot newEntry = new UsageSnapshot(timestamp, rx, tx, roaming, mobile);
                    // An entry without traffic is replaced in place rather than kept, so empty
                    // entries do not build up; UID 1 always appends so that every state change
                    // stays recorded.
                    if (currentEntry.hasTraffic() || (uid == 1)) {
                        entries.add(newEntry);
                    } else {
                        entries.set(currentIdx, newEntry);
                    }
                } else if (currentEntry.isTracked()) {
                    final UsageSnapshot newEntry = new UsageSnapshot(timestamp, rx, tx, roaming, mobile);
                    if ((uid != 1) && !currentEntry.hasTraffic()) {
                        entries.set(currentIdx, newEntry);
                    } else {
                        entries.add(newEntry);
                    }
                } else {
                    if (!currentEntry.hasTraffic() && (uid != 1)) {
                        // An empty entry slides its start time up to its last update, so its
                        // duration covers only the period in which traffic was seen.
                        currentEntry.timestamp = currentEntry.lastTimestamp;
                    }
                    if (diffRx > 0 || diffTx > 0) {
                        if ((timestamp - currentEntry.lastTimestamp) < (5 * 60 * 1000)) {
                            currentEntry.sessionCount += timestamp - currentEntry.lastTimestamp;
                        } else {
                            currentEntry.sessionCount += 5 * 60 * 1000;
                        }
                        if (!currentEntry.displayOnWhileActive) {
                            currentEntry.carryCount++;
                        }
                        currentEntry.displayOnWhileActive = true;
                    } else {
                        // No new bytes in this step marks the entry idle, so the next active step
                        // counts as a new transition.
                        currentEntry.displayOnWhileActive = false;
                    }
                    currentEntry.lastTimestamp = timestamp;
                    currentEntry.rxBytes += diffRx;
                    currentEntry.txBytes += diffTx;
                    currentEntry.endTime = rx;
                    currentEntry.windowSize = tx;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the state computed so far is still
            // returned.
            Logger.logThrowable("RO.DataTrace", e, getClass().getSimpleName() + ".updateEntry: currentIdx=" + currentIdx + ", Entries.size=" + entries.size() + ", UID=" + uid);
        }

        // The return value carries the state bits, including the ones added here for UID 1.
        return trafficState;
    }

    boolean hasRecentUsage() {
        // UIDs below 12, except 5 and 7, always count as recently used, whatever traffic they
        // have.
        if ((uid < 12) && (uid != 5) && (uid != 7)) {
            return true;
        } else {
            synchronized (entries) {
                for (UsageSnapshot entry : entries) {
                    // Raw entries count only once tracked, except for UIDs 5 and 7, where any
                    // entry with traffic counts.
                    if ((entry.isTracked() || (uid == 5) || (uid == 7)) && entry.hasTraffic()) {
                        return true;
                    }
                }
            }

            Calendar trafficMonth = new GregorianCalendar();
            int timePeriod = toMonthKey(trafficMonth);
            if (monthlyAggregates.containsKey(timePeriod) && monthlyAggregates.get(timePeriod).hasAnyBytes()) {
                return true;
            }
            // The previous calendar month is also checked, so usage near a month boundary still
            // counts as recent.
            trafficMonth.add(Calendar.MONTH, -1);
            timePeriod = toMonthKey(trafficMonth);
            return monthlyAggregates.containsKey(timePeriod) && monthlyAggregates.get(timePeriod).hasAnyBytes();
        }
    }

    @Override
    public String toString() {
        String s = "";
        synchronized (entries) {
            for (UsageSnapshot entry : entries) {
                // The labels follow the roaming flag, not the network type flag.
                if (entry.roaming) {
                    s += "   Mobile Traffic --";
                } else {
                    s += "   Wifi Traffic --";
                }
                s += "   StartTime: " + new Date(entry.timestamp);
                s += "   StopTime: " + new Date(entry.lastTimestamp);
                s += "   RxBytes: " + entry.rxBytes;
                s += "   TxBytes: " + entry.txBytes;
                s += "   isCleaned: " + entry.isTracked();
                s += "   rxBytesUncleansed: " + entry.getSavedRxBytes();
                s += "   txBytesUncleansed: " + entry.getSavedTxBytes();
                s += "\n";
            }
        }
        return s;
    }

    /**
     * Sums up the data usage for the given day.
     *
     * @param timePeriod the day to sum up
     * @return data usage summary of the given day
     */
    TrafficCounter getDayUsage(Calendar timePeriod) {
        TrafficCounter summary = new TrafficCounter();

        // Begin with per-day aggregates
        Integer key = toDayKey(timePeriod);
        if (dailyAggregates1.containsKey(key)) {
            TrafficBase base = dailyAggregates1.get(key);
            // Aggregate fields are mapped crosswise into the summary: roamingRx goes to mobileRx,
            // roamingTx to wifiRx, homeRx to mobileTx and homeTx to wifiTx. The raw-entry loop
            // below follows the same layout, with roaming entries in the first pair.
            summary.mobileRx += base.roamingRx;
            summary.wifiRx += base.roamingTx;
            summary.mobileTx += base.homeRx;
            summary.wifiTx += base.homeTx;
        }
        if (dailyAggregates0.containsKey(key)) {
            TrafficBase base = dailyAggregates0.get(key);
            summary.mobileRx += base.roamingRx;
            summary.wifiRx += base.roamingTx;
            summary.mobileTx += base.homeRx;
            summary.wifiTx += base.homeTx;
        }

        // Amend missing pieces from raw data
        Calendar scratch = new GregorianCalendar();
        // The isEmpty check is made outside the lock, so it only skips work; iteration itself is
        // done under the list's lock.
        if (!entries.isEmpty()) {
            synchronized (entries) {
                for (UsageSnapshot entry : entries) {
                    scratch.setTimeInMillis(entry.timestamp);
                    // Only the day of month is compared, so raw entries from the same day number
                    // in another month are also counted.
                    boolean matchingDay = scratch.get(Calendar.DAY_OF_MONTH) == timePeriod.get(Calendar.DAY_OF_MONTH);
                    if (matchingDay && entry.roaming) {
                        summary.mobileRx += entry.rxBytes;
                        summary.wifiRx += entry.txBytes;
                    } else if (matchingDay) {
                        summary.mobileTx += entry.rxBytes;
                        summary.wifiTx += entry.txBytes;
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Sums up the data usage for the current billing period.
     *
     * @param billingDay user's billing day of month
     * @return data usage summary of the billing period
     */
    UsageTotals getPeriodUsage(int billingDay) {
        GregorianCalendar scratch = new GregorianCalendar();
        GregorianCalendar summaryStart = new GregorianCalendar();

        UsageTotals summary = new UsageTotals(uid, roaming, tethering);

        // Add up all traces returned from raw data
        synchronized (this.entries) {
            for (UsageSnapshot e : entries) {
                if (e.isSameBillingMonth(billingDay, scratch, summaryStart)) {
                    summary.accumulate(e);
                }
            }
        }

        // Add all the summarized traces which match
        scratch = new GregorianCalendar();
        int counterCutOff = toMonthKey(scratch);

        // Before the billing day the period belongs to the previous month
        if (scratch.get(Calendar.DAY_OF_MONTH) < billingDay) {
            scratch.add(Calendar.MONTH, -1);
            counterCutOff = toMonthKey(scratch);
        }

        if (monthlyAggregates.containsKey(counterCutOff)) {
            summary.addCounters(monthlyAggregates.get(counterCutOff));
        }
        return summary;
    }

    /**
     * Sums up the data usage for today.
     *
     * @return data usage summary of the given time period
     */
    UsageTotals getTodayUsage() {
        GregorianCalendar scratch = new GregorianCalendar();

        UsageTotals summary = new UsageTotals(uid, roaming, tethering);

        int referencePeriod = toDayKey(new GregorianCalendar());

        // Amend missing pieces from raw traffic data
        synchronized (this.entries) {
            for (UsageSnapshot e : entries) {
                if (referencePeriod == toDayKey(e.applyTimestamp(scratch))) {
                    summary.accumulate(e);
                }
            }
        }

        // Add all the traffic traces which match
        if (dailyAggregates1.containsKey(referencePeriod))
            summary.addCounters(dailyAggregates1.get(referencePeriod));
        if (dailyAggregates0.containsKey(referencePeriod))
            summary.addCounters(dailyAggregates0.get(referencePeriod));

        return summary;
    }

    /**
     * Sums up the usage for a calendar period between two points in time.
     *
     * @param start the starting point in time (<= end)
     * @param end   the ending point in time (>= start)
     * @return relevant usage summary
     */
    public UsageTotals getUsageBetween(long start, long end) {
        final UsageTotals summary = new UsageTotals(uid, roaming, tethering);

        Logger.logInfo("RO.Trace", "====================");

        // Add up all traces returned from raw data that match the date range
        synchronized (this.entries) {
            for (UsageSnapshot t : entries) {
                // A raw entry counts only if it lies entirely inside the range; entries that
                // straddle start or end are left out.
                if ((t.timestamp >= start) && (t.lastTimestamp <= end)) {
                    summary.accumulate(t);
                }
            }
        }

        Calendar cal = new GregorianCalendar();

        // walk through the time period day by day
        while (start <= end) {
            cal.setTimeInMillis(start);

            // Add all the traces which match
            int timePeriod = toDayKey(cal);
            if (dailyAggregates1.containsKey(timePeriod)) {
                summary.addCounters(dailyAggregates1.get(timePeriod));
            }
            if (dailyAggregates0.containsKey(timePeriod)) {
                summary.addCounters(dailyAggregates0.get(timePeriod));
            }

            // Advance iterator by one day
            cal.add(Calendar.DAY_OF_YEAR, 1);
            start = cal.getTimeInMillis();
        }

        return summary;
    }

    /**
     * Removes per-day aggregates older than 31 days and per-month aggregates older than 186 days.
     */
    private void cleanOldAggregates() {
        long now = SystemStats.getCurrentDate().getTime();
        GregorianCalendar thirtyOneDaysAgo = new GregorianCalendar();
        GregorianCalendar sixMonthsAgo = new GregorianCalendar();

        // Determine aggregation keys valid for dates outside of these ranges
        thirtyOneDaysAgo.setTime(new Date(now - 31L * 24 * 60 * 60 * 1000));
        sixMonthsAgo.setTime(new Date(now - 186L * 24 * 60 * 60 * 1000));
        int referencePeriodDay = toDayKey(thirtyOneDaysAgo);
        int referencePeriodMonth = toMonthKey(sixMonthsAgo);

        // Remove per-day aggregates
        ArrayList<Integer> keysToRemove = new ArrayList<>();
        for (Integer key : Collections.list(dailyAggregates1.keys())) {
            int keyval = key;
            // <= also removes the boundary day itself, so a day key exactly 31 days old is
            // dropped.
            if (keyval <= referencePeriodDay) {
                keysToRemove.add(key);
            }
        }
        for (int key : keysToRemove) {
            dailyAggregates1.remove(key);
        }

        keysToRemove.clear();
        for (Integer key : Collections.list(dailyAggregates0.keys())) {
            int keyval = key;
            if (keyval <= referencePeriodDay) {
                keysToRemove.add(key);
            }
        }
        for (int key : keysToRemove) {
            dailyAggregates0.remove(key);
        }

        // Remove per-month aggregates
        keysToRemove.clear();
        for (Integer key : Collections.list(monthlyAggregates.keys())) {
            int keyval = key;
            if (keyval <= referencePeriodMonth) {
                keysToRemove.add(key);
            }
        }
        for (int key : keysToRemove) {
            monthlyAggregates.remove(key);
        }

    }

    /**
     * Applies the data from the indicated raw traffic sample to the correct aggregate,
     * then expunges the referenced snapshot.  If an aggregate does not yet exist, this
     * method creates it.
     *
     * @param traceIndex entry index of data to aggregate and remove
     * @param billingDay billing day of month used for the monthly aggregate
     */
    private void removeEntry(int traceIndex, int billingDay) {
        GregorianCalendar scratch = new GregorianCalendar();

        Logger.logDebug("RO.DataTrace", "removeEntry: UID=" + uid + ", idx: " + traceIndex + ", size: " + entries.size());
        if ((traceIndex >= 0) && (traceIndex < entries.size())) {
            try {
                // Determine aggregation keys, calculate/update aggregate totals
                final UsageSnapshot entry = entries.get(traceIndex);
                if (entry.hasTraffic()) {
                    GregorianCalendar calPeriod = entry.applyTimestamp(scratch);
                    Integer dayOfMonthKey = toDayKey(calPeriod);
                    // The monthly key comes from the billing-adjusted date, while the daily key
                    // uses the entry's own calendar day.
                    Integer monthKey = toMonthKey(entry.applyBillingDay(billingDay, calPeriod));
                    boolean mobile = entry.mobile;

                    TrafficBase dailySummary;
                    // Mobile entries go to dailyAggregates1 and others to dailyAggregates0,
                    // matching the type codes 1 and 0 used when saving and loading.
                    if (mobile && dailyAggregates1.containsKey(dayOfMonthKey)) {
                        dailySummary = dailyAggregates1.get(dayOfMonthKey);
                    } else if (!mobile && dailyAggregates0.containsKey(dayOfMonthKey)) {
                        dailySummary = dailyAggregates0.get(dayOfMonthKey);
                    } else {
                        dailySummary = new TrafficBase();
                    }
                    TrafficBase monthlySummary = monthlyAggregates.containsKey(monthKey)
                            ? monthlyAggregates.get(monthKey)
                            : new TrafficBase();

                    long incomingBytes = 0, outgoingBytes = 0;
                    // Untracked entries add zero bytes, but they still create or refresh the
                    // aggregate keys.
                    if (entry.isTracked()) {
                        incomingBytes = entry.getRxBytes();
                        outgoingBytes = entry.getTxBytes();
                    }
                    dailySummary.addTraffic(incomingBytes, outgoingBytes, entry.roaming);
                    monthlySummary.addTraffic(incomingBytes, outgoingBytes, entry.roaming);

                    // Store/replace existing aggregates with new values
                    if (mobile) {
                        dailyAggregates1.put(dayOfMonthKey, dailySummary);
                    } else {
                        dailyAggregates0.put(dayOfMonthKey, dailySummary);
                    }
                    monthlyAggregates.put(monthKey, monthlySummary);
                }
            } catch (Exception e) {
                Logger.logThrowable("RO.DataTrace", e, "TraceEntries.removeEntry - aggregate data");
            }
            // The entry is removed even if aggregation failed, so a bad entry cannot block
            // removal; its traffic is then lost from the aggregates.
            try {
                // Remove this traffic trace, regardless
                entries.remove(traceIndex);
            } catch (Exception e) {
                Logger.logThrowable("RO.DataTrace", e, "TraceEntries.removeEntry");
            }
        }
    }

    /**
     * Appends a compact encoding of this traffic trace's data and aggregates the reported entries.
     *
     * @param dataTrace  target for the encoded data
     * @param billingDay billing day of month used for the monthly aggregates
     * @param pm         source for package names of UIDs
     */
    void appendServerData(StringBuilder dataTrace, int billingDay, PackageSource pm) {
        // Mark the start of record process time & check current timestamps for later in method
        long processStart = SystemStats.getElapsedRealtimeNanos();
        GregorianCalendar entryPeriod = new GregorianCalendar();
        GregorianCalendar scratch = new GregorianCalendar();
        // Midnight today; entries starting before it, or already tracked, are the ones reported
        // and removed.
        GregorianCalendar todayStart = new GregorianCalendar(
                entryPeriod.get(Calendar.YEAR), entryPeriod.get(Calendar.MONTH), entryPeriod.get(Calendar.DAY_OF_MONTH), 0, 0);
        long todayStartTs = todayStart.getTimeInMillis();

        // Indices: 0 = home mobile, 1 = home wifi, 2 = roaming mobile, 3 = roaming wifi,
        // 4..7 the same order for the delta counters and transfer counts
        byte i;
        long[] nRxSums = new long[8],
                nTxSums = new long[8],
                nUCSums = new long[8];
        byte[] bEntries = new byte[8],
                bUCEntries = new byte[8];

        Formatter[] fmtTransfers = new Formatter[8],
                fmtUCEntries = new Formatter[8];

        StringBuilder sbUsageCycles = new StringBuilder();
        int totalEntryCount = entries == null ? 0 : entries.size();

        // Begin processing traffic snapshots into server format
        int safetyCount = 0;
        boolean traceHeaderWritten = false;
        // Each pass finds the day of the first reportable entry and reports and removes all of
        // that day's reportable entries. The loop stops when none are left, or after about 100
        // passes as a guard.
        do {
            boolean dayEntriesExist = false;
            // Seek next entry which is tracked OR has timestamp before today
            synchronized (entries) {
                for (UsageSnapshot currentEntry : entries) {
                    if (currentEntry.isTracked() || (currentEntry.applyTimestamp(scratch).getTimeInMillis() < todayStartTs)) {
                        // Remember that something was found and quit the loop
                        dayEntriesExist = true;
                        entryPeriod = (GregorianCalendar) scratch.clone();
                        break;
                    }
                }
            }
            if (!dayEntriesExist) break;
            // Traffic snapshot compression for one day
            GregorianCalendar today = new GregorianCalendar(entryPeriod.get(Calendar.YEAR), entryPeriod.get(Calendar.MONTH), entryPeriod.get(Calendar.DAY_OF_MONTH));
            long nextDayTs = today.getTimeInMillis() + 24 * 60 * 60 * 1000;
            Formatter fmtEntries;
            boolean dayHeaderWritten = false;

            // iHour is a byte, and the loop ends when it drops below 0; hours are written from 23
            // down to 0.
            for (byte iHour = 23; iHour >= 0; iHour--) {
                for (i = 0; i < 8; i++) {
                    nRxSums[i] = 0;
                    nTxSums[i] = 0;
                    bEntries[i] = 0;
                }
                for (i = 0; i < 8; i++) {
                    nUCSums[i] = 0;
                    bUCEntries[i] = 0;
                }

                today.set(Calendar.HOUR_OF_DAY, iHour);
                long thisHourTs = today.getTimeInMillis();
                // This check matters only when a time change makes the local day shorter than 24
                // hours.
                if (thisHourTs < nextDayTs) {
                    // Summarize all entries for this hour
                    synchronized (entries) {
                        // The walk runs backwards, because removeEntry shifts later indices;
                        // walking forward would skip entries.
                        for (int j = entries.size(); j > 0; ) {
                            j--;
                            UsageSnapshot currentEntry = entries.get(j);
                            long entryTs = currentEntry.applyTimestamp(scratch).getTimeInMillis();
                            // An entry goes into the latest hour at or after which it starts.
                            // Because hours are visited from 23 down and matched entries are
                            // removed, each entry is counted exactly once.
                            if ((entryTs >= thisHourTs) && (entryTs < nextDayTs) &&
                                    (currentEntry.isTracked() || (entryTs < todayStartTs))) {
                                // Transfer counters
                                if (currentEntry.roaming) {
                                    if (currentEntry.isMobile()) {
                                        nRxSums[2] += currentEntry.getRxBytes();
                                        nTxSums[2] += currentEntry.getTxBytes();
                                        nUCSums[2] += currentEntry.sessionCount;
                                        nUCSums[6] += currentEntry.carryCount;
                                        nRxSums[6] += currentEntry.getRxDelta();
                                        nTxSums[6] += currentEntry.getTxDelta();
                                    } else {
                                        nRxSums[3] += currentEntry.getRxBytes();
                                        nTxSums[3] += currentEntry.getTxBytes();
                                        nUCSums[3] += currentEntry.sessionCount;
                                        nUCSums[7] += currentEntry.carryCount;
                                        nRxSums[7] += currentEntry.getRxDelta();
                                        nTxSums[7] += currentEntry.getTxDelta();
                                    }
                                } else {
                                    if (currentEntry.isMobile()) {
                                        nRxSums[0] += currentEntry.getRxBytes();
                                        nTxSums[0] += currentEntry.getTxBytes();
                                        nUCSums[0] += currentEntry.sessionCount;
                                        nUCSums[4] += currentEntry.carryCount;
                                        nRxSums[4] += currentEntry.getRxDelta();
                                        nTxSums[4] += currentEntry.getTxDelta();
                                    } else {
                                        nRxSums[1] += currentEntry.getRxBytes();
                                        nTxSums[1] += currentEntry.getTxBytes();
                                        nUCSums[1] += currentEntry.sessionCount;
                                        nUCSums[5] += currentEntry.carryCount;
                                        nRxSums[5] += currentEntry.getRxDelta();
                                        nTxSums[5] += currentEntry.getTxDelta();
                                    }
                                }

                                // Remove this entry
                                removeEntry(j, billingDay);
                            }
                        }
                    }

                    // Format data units
                    for (i = 0; i < 8; i++) {
                        if ((nRxSums[i] != 0) || (nTxSums[i] != 0)) {
                            fmtTransfers[i] = new Formatter();
                            // formatCompactHex returns an updated width level that is carried from
                            // rx into tx, so both numbers share one length code.
                            bEntries[i] = DataCodec.formatCompactHex(fmtTransfers[i], nRxSums[i], bEntries[i]);
                            bEntries[i] = DataCodec.formatCompactHex(fmtTransfers[i], nTxSums[i], bEntries[i]);
                        }
                    }

                    // Divide usage counters by 1000 to return in seconds to server
                    nUCSums[0] /= 1000L;
                    nUCSums[1] /= 1000L;
                    nUCSums[2] /= 1000L;
                    nUCSums[3] /= 1000L;

                    // Format usage counter units
                    byte bUCTotal = 0;
                    for (i = 0; i < 8; i++) {
                        if (nUCSums[i] != 0) {
                            fmtUCEntries[i] = new Formatter();
                            bUCEntries[i] = DataCodec.formatCompactHex(fmtUCEntries[i], nUCSums[i], bUCEntries[i]);
                            bUCTotal++;
                        }
                    }

                    // Write formatted entries, if any
                    byte bTotal = 0;
                    for (i = 0; i < 8; i++) {
                        if ((nRxSums[i] != 0) || (nTxSums[i] != 0)) {
                            bTotal++;
                        }
                    }
                    if ((bTotal > 0) || (bUCTotal > 0)) {
                        if (!traceHeaderWritten) {
                            // Write open header for trace
                            dataTrace.append("trace{");
                            dataTrace.append("name{").append(appName).append("}");
                            dataTrace.append("pck{").append(packageName).append("}");
                            dataTrace.append("uid{").append(uid).append("}");

                            // Write UID name if dynamic UID (> 12) and it differs from the package name
                            if (uid > 12) {
                                String uidPackageName = pm.getPackageNameForUid(uid);
                                if (uidPackageName == null) uidPackageName = "null";
                                if (!packageName.equals(uidPackageName)) {
                                    dataTrace.append("uidN{").append(Encoder.encode(uidPackageName)).append("}");
                                }
                            }
                            traceHeaderWritten = true;
                        }
                        if (!dayHeaderWritten) {
                            // Write day{yyyyMMdd} specifier and open for rxtx
                            dataTrace.append("day{").append(DATE_FORMAT.format(today.getTime())).append("}");
                            dataTrace.append("rxtx{");
                            // This one may be closed and re-opened for each day
                            sbUsageCycles.append("uc{");
                            dayHeaderWritten = true;
                        }
                        if (bTotal > 0) {
                            fmtEntries = new Formatter(dataTrace);
                            // Write hour (HH)
                            fmtEntries.format("%02x", iHour);

                            // Write bEntries (level)
                            fmtEntries.format("%02x", bTotal);

                            // Add the fields for each transfer port
                            for (i = 0; i < 8; i++) {
                                if (bEntries[i] != 0) {
                                    fmtEntries.format("%02x", i);
                                    // One hex digit holds the width level, so the level must stay
                                    // below 16.
                                    fmtEntries.format("%01x", bEntries[i]);
                                    fmtEntries.flush();

                                    dataTrace.append(fmtTransfers[i].toString());
                                    fmtTransfers[i].close();
                                }
                            }
                            fmtEntries.close();
                        }
                        if (bUCTotal > 0) {
                            fmtEntries = new Formatter(sbUsageCycles);

                            // Write hour (HH)
                            fmtEntries.format("%02x", iHour);

                            // Write bUCEntries (level)
                            fmtEntries.format("%02x", bUCTotal);

                            for (i = 0; i < 8; i++) {
                                if (bUCEntries[i] != 0) {
                                    // The slot index and level are packed into one byte as i<<2 |
                                    // level, so the level must fit in 2 bits.
                                    fmtEntries.format("%02x", (byte) ((i << 2) | bUCEntries[i]));
                                    fmtEntries.flush();
                                    // Write the actual data blob
                                    sbUsageCycles.append(fmtUCEntries[i].toString());
                                    fmtUCEntries[i].close();
                                }
                            }
                            fmtEntries.close();
                        }
                    } // if ((bTotal > 0) || (bUCTotal > 0))
                }
            } // for iHour

            // Close traffic summary for this day and open new one
            if (dayHeaderWritten) {
                dataTrace.append("}");
                dataTrace.append(sbUsageCycles.append("}"));
                sbUsageCycles = new StringBuilder();
            }
        } while (((++safetyCount) <= 100));
        if (safetyCount > 100) Logger.logWarning("RO.DataTrace", "toServerDataString: forced loop exit");

        // Aggregate expiry runs after reporting, so entries just folded into today's aggregates
        // are kept.
        cleanOldAggregates();

        // Removes remaining entries which are tracked or older than today
        // In normal operation of the application, it should never remove anything
        synchronized (entries) {
            for (int k = entries.size(); k > 0; ) {
                k--;
                UsageSnapshot currentEntry = entries.get(k);
                if (currentEntry.isTracked() || (currentEntry.applyTimestamp(scratch).getTimeInMillis() < todayStartTs)) {
                    removeEntry(k, billingDay);
                    Logger.logWarning("RO.DataTrace", "This should never occur: clean up entries: delete all entries older than today");
                }
            }
        }

        if (traceHeaderWritten) {
            dataTrace.append("dl{");
            // The elapsed time is divided by 1e6, so the dl value assumes the elapsed realtime is in
            // nanoseconds, giving milliseconds.
            dataTrace.append((int) ((double) (SystemStats.getElapsedRealtimeNanos() - processStart) / 1e6));
            dataTrace.append("}");

            // M is the entry count before reporting and N the count left afterwards.
            dataTrace.append("M{").append(totalEntryCount).append("}");
            dataTrace.append("N{").append(entries.size()).append("}");
            dataTrace.append("}");
        }
    }

    /**
     * Writes this trace complete with all aggregations to the store provided.
     * @param store storage facility for operations
     */
    public void saveToDatabase(MeasurementStore store) {
        // Aggregates are written with type codes 1 = mobile daily, 0 = other daily and 2 =
        // monthly; loadFromDatabase depends on these codes.
        store.insertTrace(uid, packageName, appName, roaming, packageKnown, appNameKnown, tethering);

        if (dailyAggregates1 != null) {
            Enumeration<Integer> keys = dailyAggregates1.keys();
            while (keys.hasMoreElements()) {
                Integer k = keys.nextElement();
                saveAggregate(store, 1, k, dailyAggregates1.get(k));
            }
        }

        if (dailyAggregates0 != null) {
            Enumeration<Integer> keys = dailyAggregates0.keys();
            while (keys.hasMoreElements()) {
                Integer k = keys.nextElement();
                saveAggregate(store, 0, k, dailyAggregates0.get(k));
            }
        }

        if (monthlyAggregates != null) {
            Enumeration<Integer> keys = monthlyAggregates.keys();
            while (keys.hasMoreElements()) {
                Integer k = keys.nextElement();
                saveAggregate(store, 2, k, monthlyAggregates.get(k));
            }
        }
        synchronized (entries) {
            for (UsageSnapshot entry : entries) {
                store.traceEntryInsert.bindString(1, Integer.toString(uid));
                store.traceEntryInsert.bindLong(2, entry.timestamp);
                store.traceEntryInsert.bindLong(3, entry.lastTimestamp);
                // Start counters are rebuilt as the last reading minus the accumulated bytes;
                // loading subtracts again to recover the byte counts.
                store.traceEntryInsert.bindLong(4, entry.endTime - entry.rxBytes);
                store.traceEntryInsert.bindLong(5, entry.endTime);
                store.traceEntryInsert.bindLong(6, entry.windowSize - entry.txBytes);
                store.traceEntryInsert.bindLong(7, entry.windowSize);
                store.traceEntryInsert.bindString(8, Integer.toString(entry.getStateCode()));
                store.traceEntryInsert.bindLong(9, entry.sessionCount);
                store.traceEntryInsert.bindString(10, Integer.toString(entry.carryCount));
                store.traceEntryInsert.bindString(11, Boolean.toString(entry.displayOnWhileActive));
                store.traceEntryInsert.executeInsert();
            }
        }
    }

    /**
     * Writes an aggregate to the data store.
     * @param store storage facility for operation
     * @param dateType period of time specifier
     * @param datePeriod period of time specifier
     * @param ref aggregate object representing data collected
     */
    private void saveAggregate(MeasurementStore store, int dateType, int datePeriod, TrafficBase ref) {
        store.traceAggregationInsert.bindString(1, Integer.toString(uid));
        store.traceAggregationInsert.bindLong(2, dateType);
        store.traceAggregationInsert.bindLong(3, datePeriod);
        store.traceAggregationInsert.bindLong(4, ref.roamingRx);
        store.traceAggregationInsert.bindLong(5, ref.roamingTx);
        store.traceAggregationInsert.bindLong(6, ref.homeRx);
        store.traceAggregationInsert.bindLong(7, ref.homeTx);
        store.traceAggregationInsert.executeInsert();
    }

    /**
     * Populates this object from the referenced UID in the database.
     * @param store storage facility for operation
     * @param withUid uid to reference for the call
     */
    int loadFromDatabase(MeasurementStore store, int withUid) {
        uid = store.loadTrace(this, withUid);
        Cursor c;
        String[] strUID = new String[1];
        strUID[0] = Integer.valueOf(uid).toString();
        // Retrieve all entry records matching the UID key
        try {
            c = store.query("TraceEntries",
                    new String[]{"start", "stop",
                            "startrxbytes", "stoprxbytes",
                            "starttxbytes", "stoptxbytes",
                            "type", "usagetime",
                            "transfercounter", "lasttransfer"},
                    "uid = ?", strUID, null, null, null, null);
            if (c.moveToFirst()) do {
                long fromRx = c.getLong(2);
                long toRx = c.getLong(3);
                long fromTx = c.getLong(4);
                long toTx = c.getLong(5);
                long usageTime = c.getLong(7);
                int timesShown = c.getInt(8);
                boolean isOn = Boolean.parseBoolean(c.getString(9));
                entries.add(new UsageSnapshot(c.getLong(0), c.getLong(1), toRx - fromRx,
                        toRx, toTx - fromTx, toTx, c.getInt(6), usageTime,
                        timesShown, isOn));
            } while (c.moveToNext());
            c.close();
        } catch (Exception e) {
            Logger.logThrowable("RO.DataTrace", e, "TraceEntries.deserialize failed on UID " + uid);
        }

        // Retrieve all aggregation records matching the UID key
        try {
            c = store.query("TraceAggregations", null,
                    "uid = ?", strUID, null, null, null, null);
            if (c.moveToFirst()) do {
                // The column order is uid, type, period, then four values, matching the bind order
                // in saveAggregate.
                int periodType = (int) c.getLong(2);
                Integer period = (int) c.getLong(3);
                long hrx = c.getLong(4);
                long htx = c.getLong(5);
                long mrx = c.getLong(6);
                long mtx = c.getLong(7);
                // The values are read in saveAggregate's order (roamingRx, roamingTx, homeRx,
                // homeTx) but passed under the names hrx, htx, mrx and mtx.
                TrafficBase val = new TrafficBase(hrx, htx, mrx, mtx);
                switch (periodType) {
                    case 0:
                        dailyAggregates0.put(period, val);
                        break;
                    case 1:
                        dailyAggregates1.put(period, val);
                        break;
                    case 2:
                        monthlyAggregates.put(period, val);
                        break;
                    // Type 3 (per-year) records are read and dropped.
                    case 3:
                        Logger.logDebug("RO.DataTrace", "drop per-year aggregates");
                        break;
                    default:
                        Logger.logWarning("RO.DataTrace", "deserialize, invalid TIME_PERIOD_TYPE: " + periodType);
                        break;
                }
            } while (c.moveToNext());
            c.close();
        } catch (Exception e) {
            Logger.logThrowable("RO.DataTrace", e, "TraceEntries.deserialize of data aggreations failed on UID " + uid);
        }
        return uid;
    }

    /**
     * Tallies the sum of all traces which have not been reported to the server.
     * @return byte count across default transfer types (mobile home, wifi home, mobile roaming wifi roaming)
     */
    public TrafficCounters getTotals() {
        TrafficCounters summary = new TrafficCounters();
        synchronized (entries) {
            for (UsageSnapshot entry : entries) {
                // Only entries not yet marked by markAllReported are counted.
                if (!entry.initialized) {
                    // Roaming entries go into the home fields and non-roaming ones into the
                    // roaming fields.
                    if (entry.roaming) {
                        summary.homeRx += entry.getRxBytes();
                        summary.homeTx += entry.getTxBytes();
                    } else {
                        summary.roamingRx += entry.getRxBytes();
                        summary.roamingTx += entry.getTxBytes();
                    }
                }
            }
        }
        return summary;
    }

    void markAllReported() {
        synchronized (entries) {
            for (UsageSnapshot entry : entries) {
                entry.initialized = true;
            }
        }
    }

    /**
     * Builds a day key from the years since 1900, the zero-based month and the day of month.
     *
     * @param timeRef time-day object to be converted
     * @return day key as a number
     */
    private int toDayKey(Calendar timeRef) {
        // Day key = (year-1900)*10000 + zero-based month*100 + day; e.g. 5 March 2024 gives
        // 124*10000 + 2*100 + 5 = 1240205. Keys grow with the date, so the <= comparisons in
        // cleanOldAggregates work.
        return getYearOffset(timeRef) * 10000 + timeRef.get(Calendar.MONTH) * 100 + timeRef.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Builds a month key from the years since 1900 and the zero-based month.
     *
     * @param timeRef time-day object to be converted
     * @return month key as a number
     */
    private int toMonthKey(Calendar timeRef) {
        // Month key = (year-1900)*100 + zero-based month; e.g. March 2024 gives 124*100 + 2 =
        // 12402, and January 2025 gives 12500, still greater than any 2024 key.
        return getYearOffset(timeRef) * 100 + timeRef.get(Calendar.MONTH);
    }

    private int getYearOffset(Calendar timeRef) {
        int constant = timeRef.get(Calendar.YEAR);
        // Years before 1900 clamp to offset 0, so all such dates share one key range instead of
        // producing negative keys.
        return (constant < 1900) ? 0 : constant - 1900;
    }
}
