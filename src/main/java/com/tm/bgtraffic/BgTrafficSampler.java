/*
 * Samples device-wide network byte counters in short bursts and turns bursts with heavy traffic
 * into text report records. A caller checks canStart, which needs the sampler idle and more than
 * 1,000,000 bytes moved since the baseline sample, and then calls start. start takes a full sample
 * and schedules onTick 200 ms apart on the event scheduler. Once more than 10 seconds of elapsed
 * realtime have passed, stop takes a closing full sample and buildReport turns the run into one
 * report string. Cell and signal callbacks keep the latest data-bearing location and signal info,
 * which full samples copy. Reports queue until appendReport drains them into the caller's builder
 * and resets the sampler.
 */
package com.tm.bgtraffic;

import android.net.TrafficStats;
import android.util.Base64;

import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.ReportTable;
import com.tm.timeutil.DateUtil;
import com.tm.diagnostics.Encoder;
import com.tm.listeners.CellListener;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.PackageSource;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class BgTrafficSampler implements CellListener {

    /**
     * Lifecycle of a run: start moves IDLE to STARTING, the first onTick sets RUNNING, and stop,
     * reset or resetSampling return to IDLE; start and stop each act from only one state, so
     * repeated calls do nothing.
     */
    public enum SamplerState {
        UNKNOWN(0), IDLE(1), STARTING(2), RUNNING(3), WAITING_FOR_LAST_SAMPLE(4);

        private final int code;

        SamplerState(int code) {
            this.code = code;
        }
    }

    /**
     * Hourly cap checked by isSignificant; because it tests count > 5, a sixth recorded run in the
     * same hour is still allowed and only the seventh is refused.
     */
    private static final int MINIMUM_PER_HOUR = 5;
    private SamplerState state = SamplerState.IDLE;
    /**
     * Samples of the run in progress, in time order; buildReport or reset clears them.
     */
    private final List<TrafficSample> samples = new ArrayList<>();
    /**
     * Finished report strings waiting for appendReport, which drains them all at once.
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * Handle of the next scheduled onTick, cancelled by stop.
     */
    private Cancelable pendingTask;
    /**
     * Elapsed realtime at start; onTick ends the run once more than 10 s have passed since it.
     */
    private long startElapsed = 0;
    /**
     * Run counts keyed by start of hour; recordRun clears the map when the hour changes, so it
     * holds at most the current hour.
     */
    private HashMap<Long, Integer> dayRunCounts = new HashMap<>(1);
    /**
     * Baseline for canStart: stop sets it to the closing sample and resetSampling to a fresh
     * counter reading.
     */
    private TrafficSample lastSample = new TrafficSample();
    /**
     * Per-app traffic source, refreshed at start and read by each full sample.
     */
    private AppTrafficCollector infoCollector = new AppTrafficCollector();
    private CellSignalInfo connectionInfo = CellSignalInfo.fromDefault();
    private boolean inForeground = false;
    /**
     * Latest cell location with a data service, replaced by onCellLocationChanged; createSample
     * copies it and reads its network name.
     */
    private CellLocationInfo cellLocation = ServiceRegistry.getTelephonyApi().getServingCellLocation();

    /**
     * Registers with the monitor's listener registry so the cell and signal callbacks begin
     * updating the stored environment.
     */
    BgTrafficSampler() {
        Monitor.getInstance().getListenerRegistry().register(this);
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo cellInfo, int p) {
        // Locations without a data service type are ignored, so the last data-bearing one is kept.
        if (cellInfo.hasServiceType(CellEvent.CellEventType.DATA)) {
            this.cellLocation = cellInfo;
        }
        // Refreshed on every callback whatever the service type; createSample stores this value as
        // the sample's roaming flag.
        inForeground = NetworkUtil.isSimRoaming();
    }

    @Override
    public void onSignalStrengthChanged(CellSignalInfo signalInfo, int psc) {
        // Only signal info for the data connection replaces the stored one.
        if (signalInfo.hasType(CellEvent.CellEventType.DATA)) {
            this.connectionInfo = signalInfo;
        }
    }

    /**
     * Works only from IDLE. It refreshes per-app counters so the PRE sample sees current figures
     * and records startElapsed before any tick can compare against it. The first tick then runs
     * 200 ms later.
     */
    public void start() {
        if (state != SamplerState.IDLE) {
            return;
        }
        state = SamplerState.STARTING;
        infoCollector.refresh();
        startElapsed = SystemStats.getElapsedRealtime();
        addSample(createSample(EventBuilder.EnvironmentMode.PRE));
        scheduleNext();
    }

    /**
     * Ends a run only from RUNNING, so a call before the first tick, while still STARTING, does
     * nothing. It cancels the pending tick and adds a POST sample, which also becomes the canStart
     * baseline. The samples are then turned into a report.
     */
    public void stop() {
        if (state != SamplerState.RUNNING) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }

        addSample(lastSample = createSample(EventBuilder.EnvironmentMode.POST));
        // buildReport clears the samples on every path, so the next run starts empty.
        buildReport();
        state = SamplerState.IDLE;
    }

    private void addSample(TrafficSample newSample) {
        this.samples.add(newSample);
    }

    /**
     * Writes all queued reports inside one wrapper, for example bgds{e{...}e{...}}, then resets;
     * with no queued reports it writes nothing and leaves the state untouched.
     */
    void appendReport(StringBuilder sb) {
        if (reports.isEmpty()) {
            return;
        }
        sb.append("bgds{");
        for (String report : reports) {
            sb.append(report);
        }
        sb.append("}");
        reset();
    }

    /**
     * Clears the current run's samples as well as the drained reports, and forces IDLE.
     */
    private void reset() {
        this.samples.clear();
        this.reports.clear();
        this.state = SamplerState.IDLE;
    }

    /**
     * Runs that fail isReportWorthy are discarded without counting toward the hourly cap.
     * Otherwise the report reads e{n{index}, then the first and last environment reports, the
     * detailed delta table and the top app records, followed by the closing brace.
     */
    private void buildReport() {
        if (!isReportWorthy()) {
            samples.clear();
            return;
        }
        recordRun();
        // Uses four segments; the result limits how many samples go into the detailed table.
        int spikeSample = findDeviationIndex(4);
        StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append("e{");
        try {
            //deviation index
            reportBuilder.append("n{");
            reportBuilder.append(spikeSample);
            reportBuilder.append("}");

            //first and last sample environment
            appendSampleBounds(reportBuilder);

            //detailed reports
            appendDetailedBgt(reportBuilder, spikeSample);

            //per app traffic
            appendPerAppTraffic(reportBuilder);

        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            // Appended even after an error, so a partly written report stays balanced and is still
            // queued.
            reportBuilder.append("}");
        }

        reports.add(reportBuilder.toString());
        samples.clear();
    }

    /**
     * Example: a run spanning 10,200 ms whose counters grew by 2,000,000 rx and 1,500,000 tx bytes
     * passes, since 3,500,000 >= 3,000,000; any run shorter than 2,000 ms fails whatever its
     * volume. Only the first and last samples are compared, so all device traffic in between
     * counts.
     */
    private boolean isReportWorthy() {
        if (samples.isEmpty()) {
            return false;
        }
        //get first and last to compare the totals of the entire
        //sampling process, to check whether or not to produce an event
        int n = samples.size();
        TrafficSample start = samples.get(0);
        TrafficSample end = samples.get(n - 1);

        //only produce an event if the samples have the minimum important data
        //if the sample takes less than 2 seconds, we can ditch it
        if (end.timestamp - start.timestamp < 2000L) {
            return false;
        }

        //if the total data transmitted is less than 3MB, we can ditch it
        return end.rxBytes + end.txBytes - start.rxBytes - start.txBytes >= 3 * 1000000;
    }

    /**
     * Determine if there was a BG traffic spike during the run.
     * The result is used as the number of detailed samples to report.
     *
     * @param subDivisions number of sample divisions
     * @return the bound of the first segment with less than half the traffic of the first one,
     * the sample count if there is none, or 0 if the first segment is too small
     */
    private int findDeviationIndex(int subDivisions) {
        // Example: 50 samples in 4 divisions give step 12 and bounds 0, 12, 24, 36, 49. With
        // segment totals of 2,000,000, 1,500,000, 800,000 and 700,000 bytes, the first passes the
        // 750,000 threshold. Segment 1 is not under half of it, but segment 2 is (2,000,000 >
        // 1,600,000), so the result is 24.
        int n = samples.size();
        // Needing more samples than divisions makes step at least 1, which keeps every inner bound
        // distinct and below the last.
        if (n <= subDivisions || subDivisions <= 0) {
            return 0;
        }
        int[] bounds = new int[subDivisions + 1];
        bounds[0] = 0;
        // The last bound is the final sample, so the last segment absorbs the remainder of n /
        // subDivisions.
        bounds[subDivisions] = (n - 1);

        //evenly spaced bounds, the last one is the final sample
        int step = n / subDivisions;
        for (int i = 1; i < subDivisions; i++) {
            bounds[i] = i * step;
        }

        long[] totals = new long[subDivisions];
        for (int i = 0; i < subDivisions; i++) {
            totals[i] += samples.get(bounds[i + 1]).rxBytes - samples.get(bounds[i]).rxBytes;
            totals[i] += samples.get(bounds[i + 1]).txBytes - samples.get(bounds[i]).txBytes;
        }
        // For four divisions the threshold is 3,000,000 / 4 = 750,000 bytes; a quieter first
        // segment gives 0, which leaves the detailed table with no rows.
        if (totals[0] < 3 * 1000000 / subDivisions) {
            return 0;//no spike
        }

        for (int i = 1; i < subDivisions; i++) {
            //check if the first segment is more than double any other segment
            if (totals[0] > totals[i] * 2) {
                return bounds[i];
            }
        }
        // bounds[subDivisions] is n - 1, so this returns n and the detailed table covers every
        // sample.
        return bounds[subDivisions] + 1;
    }


    /**
     * Increase the run count of the current hour
     */
    private void recordRun() {
        // Called only for worthy runs; on a new hour the map is cleared and restarted at 0, so
        // counts never carry across hours.
        long hourStart = DateUtil.getStartOfHour(SystemStats.getCurrentTimeMillis());
        if (!dayRunCounts.containsKey(hourStart)) {
            dayRunCounts.clear();
            dayRunCounts.put(hourStart, 0);
        }
        int count = dayRunCounts.get(hourStart);
        dayRunCounts.put(hourStart, count + 1);
    }

    /**
     * Take a fresh baseline sample and go back to idle
     */
    void resetSampling() {
        // Only the counter fields are filled, which is all isSignificant reads.
        lastSample = takeSample();
        state = SamplerState.IDLE;
    }

    /**
     * Check whether the device is idle and whether the amount of data consumed since the last run is
     * worthy of another sampling run.
     */
    boolean canStart() {
        if (state != SamplerState.IDLE) {
            return false;
        }
        // This reading is not stored, so the baseline stays at lastSample until stop or
        // resetSampling replaces it.
        TrafficSample nowSample = takeSample();
        return isSignificant(lastSample, nowSample);
    }

    /**
     * Example: a baseline of rx 10,000,000 and tx 2,000,000 against rx 10,800,000 and tx 2,300,000
     * gives 1,100,000 > 1,000,000, so true; exactly 1,000,000 is not enough. The result is false
     * once the current hour already has more than MINIMUM_PER_HOUR recorded runs.
     */
    private boolean isSignificant(TrafficSample lastSample, TrafficSample nowSample) {
        if (lastSample == null || nowSample == null) {
            return false;
        }
        long hourStart = DateUtil.getStartOfHour(SystemStats.getCurrentTimeMillis());
        if (dayRunCounts.containsKey(hourStart)) {
            int count = dayRunCounts.get(hourStart);
            if (count > MINIMUM_PER_HOUR) {
                return false;
            }
        }
        long dataSinceLast = nowSample.rxBytes - lastSample.rxBytes;
        dataSinceLast += nowSample.txBytes - lastSample.txBytes;
        return dataSinceLast > 1000000;
    }

    private void scheduleNext() {
        // One-shot task; onTick schedules the next one itself, so each delay counts from the end
        // of the previous tick.
        pendingTask = Schedulers.getEventScheduler().schedule(this::onTick, 200, TimeUnit.MILLISECONDS);
    }

    private void onTick() {
        // The first tick moves STARTING to RUNNING, which stop requires.
        state = SamplerState.RUNNING;
        addSample(takeSample());
        // 10 * 1000 ms is 10 s of elapsed realtime, so a run holds roughly 50 tick samples besides
        // PRE and POST.
        if (Math.abs(SystemStats.getElapsedRealtime() - startElapsed) > 10 * 1000) {
            stop();
        } else {
            scheduleNext();
        }
    }

    /**
     * Light sample with wall-clock time and device-wide totals from TrafficStats; the per-app and
     * environment fields are not set here.
     */
    private TrafficSample takeSample() {
        TrafficSample sample = new TrafficSample();
        sample.timestamp = SystemStats.getCurrentTimeMillis();
        sample.rxBytes = TrafficStats.getTotalRxBytes();
        sample.txBytes = TrafficStats.getTotalTxBytes();
        return sample;
    }

    /**
     * Full sample used for PRE and POST: the counters plus a per-app snapshot, network type, the
     * stored cell location and signal, and the EventBuilder environment report for the given mode.
     */
    private TrafficSample createSample(EventBuilder.EnvironmentMode environmentMode) {
        TrafficSample sample = takeSample();
        sample.appSamples = infoCollector.getSamples();
        sample.mobileNetwork = NetworkUtil.isMobileNetwork(false);
        sample.cellInfo = this.cellLocation;
        // A location without a network gives an empty label instead of null.
        sample.networkLabel = this.cellLocation.getNetwork() != null ? this.cellLocation.getNetwork().getName() : "";
        sample.roaming = this.inForeground;
        sample.signalReport = this.connectionInfo != null ? this.connectionInfo.toReport() : new JsonBuilder();
        sample.dataState = ServiceRegistry.getTelephonyApi().getDataNetworkType();
        JsonBuilder eventBuilder = EventBuilder.buildReport(environmentMode);
        sample.report = eventBuilder;
        return sample;
    }

    /**
     * Samples are keyed by timestamp, so equal timestamps keep the later sample. Writes the report
     * of the earliest and latest sample that has cell info, label and report; when only one
     * qualifies, its report is written twice.
     */
    private void appendSampleBounds(StringBuilder reportBuilder) {
        if (samples.isEmpty()) {
            return;
        }
        TreeMap<Long, TrafficSample> reportWorthy = new TreeMap<>();
        for (TrafficSample s : samples) {
            if (s.cellInfo != null && s.networkLabel != null && s.report != null) {
                reportWorthy.put(s.timestamp, s);
            }
        }
        if (reportWorthy.isEmpty()) {
            return;
        }
        appendEntry(reportBuilder, reportWorthy.firstEntry());
        appendEntry(reportBuilder, reportWorthy.lastEntry());
    }

    /**
     * Writes the entry's environment report as JSON text; it is used for both the earliest and the
     * latest entry despite the parameter name.
     */
    private void appendEntry(StringBuilder reportBuilder,
                             Map.Entry<Long, TrafficSample> firstEntry) {
        if (firstEntry == null) {
            return;
        }
        TrafficSample sample = firstEntry.getValue();

        reportBuilder.append(sample.report.toString());
    }

    /**
     * count comes from findDeviationIndex and covers samples 0 to count-1; a count of 0 or 1 gives
     * a table header with zero rows.
     */
    private void appendDetailedBgt(StringBuilder reportBuilder, int count) {
        if (samples.isEmpty()) {
            return;
        }
        ByteArrayOutputStream bytesTimestamp = null;
        ByteArrayOutputStream bytesRx = null;
        ByteArrayOutputStream bytesTx = null;
        DataOutputStream outTimestamp = null;
        DataOutputStream outRx = null;
        DataOutputStream outTx = null;
        try {
            reportBuilder.append("dt{");
            // The first sample's timestamp is the time origin, since rows hold only deltas.
            reportBuilder.append(DateUtil.formatTimestamp(samples.get(0).timestamp));
            reportBuilder.append("}");
            // Row i holds deltas between samples i-1 and i, so count samples produce count-1 rows,
            // and the table is declared with that many rows.
            bytesTimestamp = new ByteArrayOutputStream(count * 2);
            bytesRx = new ByteArrayOutputStream(count * 4);
            bytesTx = new ByteArrayOutputStream(count * 4);
            outTimestamp = new DataOutputStream(bytesTimestamp);
            outRx = new DataOutputStream(bytesRx);
            outTx = new DataOutputStream(bytesTx);
            for (int i = 1; i < count; i++) {
                //each row holds the difference to the previous sample
                //time between the two samples, which is roughly 200ms
                long timestamp = samples.get(i).timestamp - samples.get(i - 1).timestamp;
                //bytes downloaded since the previous sample
                long diffRx = samples.get(i).rxBytes - samples.get(i - 1).rxBytes;
                //bytes uploaded since the previous sample
                long diffTx = samples.get(i).txBytes - samples.get(i - 1).txBytes;
                // writeShort keeps the low 16 bits, matching the ui16 column; a 200 ms gap is
                // written as 0x00C8.
                outTimestamp.writeShort((int) timestamp);
                // writeInt keeps the low 32 bits of each byte delta, matching the i32 columns.
                outRx.writeInt((int) diffRx);
                outTx.writeInt((int) diffTx);
            }
            outTimestamp.flush();
            outRx.flush();
            outTx.flush();

            // max keeps a count of 0 from declaring -1 rows.
            ReportTable table = new ReportTable("DetailedBGT", Math.max(count - 1, 0), 0, 0);
            table.addColumn("Timestamp", "ms", "ui16",
                    Base64.encodeToString(bytesTimestamp.toByteArray(), Base64.NO_WRAP));
            table.addColumn("Rx", "bytes", "i32",
                    Base64.encodeToString(bytesRx.toByteArray(), Base64.NO_WRAP));
            table.addColumn("Tx", "bytes", "i32",
                    Base64.encodeToString(bytesTx.toByteArray(), Base64.NO_WRAP));

            table.appendTo(reportBuilder);

        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            // These run even after an error, so every stream is closed on every path.
            DataCodec.closeQuietly(bytesTimestamp);
            DataCodec.closeQuietly(bytesRx);
            DataCodec.closeQuietly(bytesTx);
            DataCodec.closeQuietly(outTimestamp);
            DataCodec.closeQuietly(outRx);
            DataCodec.closeQuietly(outTx);
        }
    }

    /**
     * Needs at least two samples with per-app data at distinct timestamps and a uid whose traffic
     * grew between them. It then writes app records for the earliest and latest of these samples,
     * both for that same uid.
     */
    private void appendPerAppTraffic(StringBuilder reportBuilder) {
        if (samples.isEmpty()) {
            return;
        }
        TreeMap<Long, TrafficSample> reportWorthy = new TreeMap<>();
        for (TrafficSample s : samples) {
            if (s.appSamples == null || s.appSamples.isEmpty()) {
                continue;
            }
            reportWorthy.put(s.timestamp, s);
        }
        if (reportWorthy.size() <= 1) {
            //cannot report the traffic if we don't have at least 2 samples
            return;
        }
        //get the first and last, then find the appid with the most data
        TrafficSample firstSample = reportWorthy.firstEntry().getValue();
        TrafficSample lastSample = reportWorthy.lastEntry().getValue();
        Integer foregroundUid = findTopAppUid(firstSample, lastSample);
        if (foregroundUid == null) {
            //no top app was found, cannot generate the report
            return;
        }
        appendAppRecord(reportBuilder, firstSample, foregroundUid);
        appendAppRecord(reportBuilder, lastSample, foregroundUid);
    }

    /**
     * Compares only uids present in both samples, adding mobile and wifi growth; e.g. first 1,000
     * mobile and 500 wifi against last 4,000 and 900 gives 3,400. topBytes starts at 0 and the
     * test is strict, so a uid needs positive growth and ties keep the uid met first; null means
     * none grew.
     */
    private Integer findTopAppUid(TrafficSample firstSample, TrafficSample lastSample) {
        //get the one with the highest amount of data consumed
        long topBytes = 0;
        Integer topUid = null;
        for (Map.Entry<Integer, AppTrafficSample> sample : lastSample.appSamples.entrySet()) {
            //ignore the entries that are not present in the first sample
            if (!firstSample.appSamples.containsKey(sample.getKey())) {
                continue;
            }
            AppTrafficSample firstSampleData = firstSample.appSamples.get(sample.getKey());
            long sampleTotal = sample.getValue().mobileBytes - firstSampleData.mobileBytes;
            sampleTotal += sample.getValue().wifiBytes - firstSampleData.wifiBytes;
            if (sampleTotal > topBytes) {
                topBytes = sampleTotal;
                topUid = sample.getKey();
            }
        }
        return topUid;
    }

    /**
     * Returns before writing anything when samples are empty or the package API is unavailable;
     * once app{ is written, the finally block always closes it.
     */
    private void appendAppRecord(StringBuilder reportBuilder,
                                 TrafficSample fromSample,
                                 int foregroundUid) {
        if (samples.isEmpty()) {
            return;
        }
        PackageSource packageSource = ServiceRegistry.getPackageApi();
        if (packageSource == null)
            return;

        reportBuilder.append("app{");
        ByteArrayOutputStream bytesName = null;
        ByteArrayOutputStream bytesRx = null;
        ByteArrayOutputStream bytesTx = null;
        DataOutputStream outName = null;
        DataOutputStream outRx = null;
        DataOutputStream outTx = null;
        try {
            int count = samples.size();
            bytesName = new ByteArrayOutputStream();
            bytesRx = new ByteArrayOutputStream(count * 4);
            bytesTx = new ByteArrayOutputStream(count * 4);
            outName = new DataOutputStream(bytesName);
            outRx = new DataOutputStream(bytesRx);
            outTx = new DataOutputStream(bytesTx);

            reportBuilder.append("dt{");
            reportBuilder.append(DateUtil.formatTimestamp(fromSample.timestamp));
            reportBuilder.append("}");
            int c = 0;
            // If the uid is missing from this sample, only app{dt{...}} is written.
            if (fromSample.appSamples != null) {
                // The row count is one when the top uid is present, as only that row is
                // written.
                c = fromSample.appSamples.containsKey(foregroundUid) ? 1 : 0;
                if (fromSample.appSamples.containsKey(foregroundUid)) {
                    AppTrafficSample appSample = fromSample.appSamples.get(foregroundUid);
                    String packageName = packageSource.getPackageNameForUid(appSample.uid);
                    // writeUTF prefixes the encoded name with a two-byte length, and the utf8
                    // column carries those bytes.
                    outName.writeUTF(Encoder.encode(packageName));
                    // These are cumulative counters, not deltas: the Rx column receives
                    // mobileBytes and the Tx column wifiBytes, each cut to 32 bits by the cast.
                    outRx.writeInt((int) appSample.mobileBytes);
                    outTx.writeInt((int) appSample.wifiBytes);
                }
            }
            outName.flush();
            outRx.flush();
            outTx.flush();

            if(c > 0) {
                ReportTable table = new ReportTable("DetailedBGT_Apps", c, 0, 0);
                table.addColumn("PackageName", "", "utf8",
                        Base64.encodeToString(bytesName.toByteArray(), Base64.NO_WRAP));
                table.addColumn("Rx", "bytes", "i32",
                        Base64.encodeToString(bytesRx.toByteArray(), Base64.NO_WRAP));
                table.addColumn("Tx", "bytes", "i32",
                        Base64.encodeToString(bytesTx.toByteArray(), Base64.NO_WRAP));

                table.appendTo(reportBuilder);
            }

        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            reportBuilder.append("}");
            DataCodec.closeQuietly(bytesName);
            DataCodec.closeQuietly(bytesRx);
            DataCodec.closeQuietly(bytesTx);
            DataCodec.closeQuietly(outName);
            DataCodec.closeQuietly(outRx);
            DataCodec.closeQuietly(outTx);
        }
    }

}
