/*
 * Collects Wi-Fi connection, scan and traffic data as a singleton listener and stores it through
 * Monitor as metadata tagged "Wifi". Network changes drive handleStateChange, which fills the
 * shared WifiState on each connect or disconnect and writes an "e{...}" record. Scan results drive
 * flushPending, which adds a follow-up record after a connect and, while a session runs, samples
 * the RSSI histogram into batched "mobW" records. Traffic bases taken at connect become deltas at
 * disconnect or at each dump, and createReport builds a separate JSON view of the strongest access
 * points on demand.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.SparseIntArray;

import com.tm.connectivity.SystemStats;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.WifiListener;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;
import com.tm.system.api.WifiSource;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public class WifiCollector implements WifiListener, TaggedMessage, TaggedMessage.Dumpable
{
    /**
     * Wifi states
     */
    private static final int STATE_UNKNOWN       = 6;

    /**
     * Numeric codes that stateToCode writes into each record; states without their own code here
     * get STATE_UNKNOWN.
     */
    private static final int STATE_CONNECTED     = 1;

    private static final int STATE_DISCONNECTED  = 2;

    private static final int STATE_CONNECTING    = 3;

    private static final int STATE_DISCONNECTING = 4;

    private static final int STATE_SUSPENDED     = 5;

    /**
     * Histogram samples taken since the last restart; sampleHistogram returns once this is over
     * 200, so at most 201 are taken.
     */
    private int              sampleCount         = 0;
    /**
     * Records written by flushInfo since the last dump; handleStateChange drops changes once this
     * reaches 200.
     */
    protected int            reportCount         = 0;
    /**
     * The wall-clock time of the last scan delivery; buildReport writes it as "t" when the scan
     * is recent.
     */
    private long             timestamp           = SystemStats.getCurrentTimeMillis();
    /**
     * Elapsed-realtime of the last histogram sample; flushPending waits more than 30 s after it.
     */
    private long             lastPollTime;
    /**
     * Elapsed-realtime of the last sample flush, used for the 15-minute save.
     */
    private long             lastSaveTime;
    /**
     * False after a zero-score sample has been stored, until the score rises again.
     */
    private boolean          sampling            = true;
    /**
     * Set on connect so that the next scan results add one more record with fresh signal data.
     */
    private boolean          needsRecord;
    /**
     * Elapsed-realtime of the last connect; WifiState.updateFromScan ignores scans taken 5 min or
     * more after it.
     */
    private long             connectTime;
    /**
     * Traffic totals at the connect or the last dump; 0 means no base has been taken yet.
     */
    private long             rxBase              = 0;
    private long             txBase              = 0;
    /**
     * Non-null only while a session runs, from startSession until stopSession.
     */
    private WifiRssiHistogram histogram          = null;
    /**
     * Histogram records keyed by the wall-clock time of the sample.
     */
    private HashMap<Long, String> samples        = new HashMap<Long, String>();

    /**
     * Last CONNECTED or DISCONNECTED state accepted; other states never land here.
     */
    private NetworkInfo.State state              = NetworkInfo.State.UNKNOWN;
    /**
     * Reused for every record; handleStateChange resets it before each change.
     */
    private WifiState        info                = new WifiState();
    protected List<WifiState> history             = new ArrayList<WifiState>();

    /**
     * Tracks whether the Wi-Fi radio was last seen as WIFI_STATE_ENABLED, not whether a network is
     * joined.
     */
    private boolean          wifiConnected;

    /**
     * scan results
     */
    private long             scanTime            = SystemStats.getElapsedRealtime();
    private List<ScanResult> scanResults         = null;

    /**
     * Stays null until getInstance is given a source; traffic deltas are skipped while it is null.
     */
    private WifiTrafficSource trafficSource;
    private static WifiCollector instance;
    /**
     * Read once at construction: clear SSIDs, histogram sessions, traffic deltas and access-point
     * listing.
     */
    private boolean          detailed, featureEnabled, trafficEnabled, configEnabled;
    private WifiSource       wifiData;

    private WifiCollector()
    {
        PermissionModule ps = Monitor.getPermissionModule();
        detailed = ps.isWifiSsid();
        featureEnabled = ps.isWifiMobility();
        trafficEnabled = ps.isTotalWifiData();
        configEnabled = Monitor.getConfiguration().isWifiCap();

        wifiData = ServiceRegistry.getWifiApi();
        // Scan results must be read before startSession, which seeds the histogram from them.
        scanResults = wifiData.getScanResults();

        wifiConnected = wifiData.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

        if (featureEnabled && wifiConnected)
            startSession();

        // Registration comes after every field above is set up.
        Monitor.getInstance().getListenerRegistry().register(this);
        Monitor.getInstance().addMessage(this);
    }

    /**
     * Start recording
     */
    private void startSession()
    {
        lastPollTime = SystemStats.getElapsedRealtime();
        lastSaveTime = SystemStats.getElapsedRealtime();
        samples = new HashMap<Long, String>();
        // A new histogram has no previous scan, so its first score is 0 until the next update.
        histogram = new WifiRssiHistogram(scanResults);
    }

    /**
     * Stop recording
     */
    private void stopSession()
    {
        // Pending samples are stored before the histogram is dropped, so the session's last
        // samples are kept.
        flushSamples();
        histogram = null;
    }

    /**
     * Creates the singleton on first use; a non-null source replaces the current one, and null
     * leaves it as is.
     */
    public static WifiCollector getInstance(WifiTrafficSource trafficSource)
    {
        if (instance == null)
            instance = new WifiCollector();

        if (trafficSource != null)
            instance.trafficSource = trafficSource;

        return instance;
    }

    /**
     * Like getInstance, but never touches the traffic source.
     */
    public static WifiCollector getSharedInstance()
    {
        if (instance == null)
            instance = new WifiCollector();

        return instance;
    }

    /**
     * Monitors the wifi networkstate
     *
     * @param wifi
     */
    @Override
    public void onWifiNetworkChanged(NetworkInfo wifi)
    {
        // The state change is handled first; the session check then follows the radio state.
        handleStateChange(wifi);

        if (featureEnabled)
            updateWifiState();
    }

    @Override
    public void onWifiScanResults(List<ScanResult> results)
    {
        scanResults = results;
        // scanTime uses the elapsed clock for freshness checks, while timestamp uses the wall
        // clock for reports.
        scanTime = SystemStats.getElapsedRealtime();
        timestamp = SystemStats.getCurrentTimeMillis();
        flushPending();
    }

    private void flushPending()
    {
        // needsRecord is set true only by onConnected, so this adds one record per connection, now
        // carrying the new scan's level, frequency and frequency counts.
        if (needsRecord)
        {
            info.updateFromScan(scanResults, scanTime, connectTime, detailed);
            flushInfo();
            needsRecord = false;
        }

        // Samples on the first scan more than 30 s after the last sample. With scans every 10 s, a
        // sample at 0 s is followed by one at 40 s, because 30000 ms is not more than 30000.
        if (histogram != null && SystemStats.getElapsedRealtime() - lastPollTime > 30000)
        {
            sampleHistogram();
        }
    }

    private void sampleHistogram()
    {
        if (histogram == null)
            return;

        // Counts 0 to 200 pass, so at most 201 samples are taken per restart.
        if (sampleCount > 200)
            return;

        this.lastPollTime = SystemStats.getElapsedRealtime();

        histogram.update(scanResults);

        long score = histogram.getScore();

        // Sampling resumes when the histogram moves. While sampling, a zero score is still stored
        // once and then pauses sampling, so a still period leaves a single zero sample.
        if (score > 0 && !sampling)
            sampling = true;

        if (sampling)
        {
            if (score == 0)
                sampling = false;
            // toRecord recomputes the same divergence getScore used, since the histogram does not
            // change in between.
            if (samples != null)
                samples.put(SystemStats.getCurrentTimeMillis(), histogram.toRecord());
            sampleCount++;
        }

        /*
         * Save samples at least every 15 minutes
         */
        if (lastPollTime - lastSaveTime > 15 * 60 * 1000)
        {
            lastSaveTime = lastPollTime;
            flushSamples();

        }
    }

    /**
     * Stores pending samples, reopens the 201-sample cap and restarts the 15-minute save timer.
     */
    public void restart()
    {
        flushSamples();
        sampleCount = 0;
        lastSaveTime = SystemStats.getElapsedRealtime();
        sampling = true;
    }

    private void flushSamples()
    {
        // Output is mobW{v{1}t{end}e{...}...}, where each e holds the seconds before end in hex
        // plus the histogram record. A sample taken 90 s before end with 3 BSSIDs and score 20
        // gives e{5a|3|14}. Entries follow HashMap order, not time order.
        if (samples != null && samples.size() > 0)
        {
            long endTime = SystemStats.getCurrentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("mobW");
            sb.append("{v{1}");
            sb.append("t{");
            sb.append(DateUtil.formatTimestamp(endTime)).append("}");
            for (long t : samples.keySet())
            {
                String te = Long.toHexString((endTime - t) / 1000);
                sb.append("e{").append(te).append(samples.get(t)).append("}");
            }
            sb.append("}");

            Monitor.getInstance().storeMetadata(getTag(), sb.toString());
        }
        // Replaced even when empty, so samples is non-null after any flush.
        samples = new HashMap<Long, String>();
    }

    /**
     * Monitors the state of the networkstate
     *
     * @param next new networkstate
     */
    private void handleStateChange(NetworkInfo next)
    {
        if (next == null)
            return;
        try
        {
            NetworkInfo.State newState = next.getState();

            // Repeated states are ignored, so only a real transition writes a record.
            if (state.ordinal() == newState.ordinal())
                return;

            // Intermediate states such as CONNECTING are dropped without updating state, so the
            // next CONNECTED still compares against the last CONNECTED or DISCONNECTED.
            if (newState != NetworkInfo.State.CONNECTED
                    && newState != NetworkInfo.State.DISCONNECTED)
                return;

            // After 200 records, changes are dropped until dump resets reportCount; state keeps
            // the last recorded value meanwhile.
            if (reportCount >= 200)
                return;

            // Clearing first keeps the previous record's fields and traffic deltas out of this
            // one.
            info.reset();

            info.state = newState;
            info.timestamp = SystemStats.getCurrentTimeMillis();
            info.state = next.getState();
            if (newState == NetworkInfo.State.CONNECTED)
                onConnected();
            else
                onDisconnected();

            // Set only after full handling; an exception before this keeps the old state, so the
            // same change is handled again on the next callback.
            state = newState;
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
    }

    private void onConnected()
    {
        WifiInfoSnapshot wifi = wifiData.getConnectionInfo();
        connectTime = SystemStats.getElapsedRealtime();
        if (wifi != null)
        {
            info.updateFrom(wifi, detailed);
            // updateFromScan needs the bssid just set by updateFrom to pick the matching scan
            // entry.
            info.updateFromScan(scanResults, scanTime, connectTime, detailed);
            flushInfo();
            needsRecord = true;
            // Remember the traffic totals at connection start.
            if (trafficSource != null && trafficEnabled)
            {
                // A base of 0 counts as not taken, so a base already held is kept and a reading of
                // 0 is read again next time.
                if (rxBase == 0)
                    rxBase = trafficSource.getRxTotal();
                if (txBase == 0)
                    txBase = trafficSource.getTxTotal();
            }
        }

        // Runs even when no connection info was returned.
        if (configEnabled)
            recordScanResults(info.timestamp, scanResults, wifiData.getConfiguredNetworks());
    }

    private void onDisconnected()
    {
        if (trafficSource != null && trafficEnabled)
        {
            // The delta is the bytes between the base and now. Resetting the base to 0 lets the
            // next connect take a new one, and without a base the delta stays at the 0 set by
            // info.reset.
            if (rxBase > 0)
            {
                info.setRxDelta(trafficSource.getRxTotal() - rxBase);
                rxBase = 0;
            }
            if (txBase > 0)
            {
                info.setTxDelta(trafficSource.getTxTotal() - txBase);
                txBase = 0;
            }
        }
        flushInfo();
        // Clears the pending follow-up, so a later scan adds no record for a closed connection.
        needsRecord = false;
    }

    /**
     * Monitors the state of the wifistate
     */
    private void updateWifiState()
    {
        try
        {
            // Starts or stops the histogram session on radio enable and disable edges; exceptions
            // from the Wi-Fi source are swallowed here.
            if (!wifiConnected && wifiData.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
            {
                startSession();
                wifiConnected = true;
            }
            else if (wifiConnected && wifiData.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
            {
                wifiConnected = false;
                stopSession();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void recordScanResults(long timestamp,
            List<ScanResult> scanResults, List<WifiConfiguration> configNetworks)
    {
        // Merges scan results and configured networks into one record per BSSID and SSID pair, so
        // a network seen both ways carries both its capabilities and its configuration.
        HashMap<String, WifiRecord> records = new HashMap<String, WifiRecord>();

        if (scanResults != null && scanResults.size() > 0)
        {
            for (ScanResult sr : scanResults)
            {
                if (sr != null && sr.SSID != null)
                {
                    // The SSID is quoted so scan keys match WifiConfiguration SSIDs, which are
                    // stored in double quotes. For example, aa:bb:… with Home keys as
                    // aa:bb:…_"Home", while a configured network without a BSSID keys as
                    // noBssid_"Home" and stays a separate record.
                    String key = makeKey(sr.BSSID, '"' + sr.SSID + '"');
                    if (!records.containsKey(key))
                    {
                        // Without the clear-SSID permission, the record carries no SSID.
                        String ssid = detailed
                                ? sr.SSID
                                : null;
                        records.put(key, new WifiRecord(timestamp, sr.BSSID, ssid));
                    }
                    // A later scan entry with the same key overwrites the capabilities.
                    records.get(key).setCapabilities(sr.capabilities);
                }
            }
        }
        if (configNetworks != null && configNetworks.size() > 0)
        {
            for (WifiConfiguration cn : configNetworks)
            {
                if (cn != null)
                {
                    String key = makeKey(cn.BSSID, cn.SSID);
                    if (!records.containsKey(key))
                    {
                        String ssid = detailed
                                ? cn.SSID
                                : null;
                        records.put(key, new WifiRecord(timestamp, cn.BSSID, ssid));
                    }
                    records.get(key).setConfiguration(cn);
                }
            }
        }

        if (records.size() > 0)
            reportRecords(records.values());

    }

    private String makeKey(String BSSID, String SSID)
    {
        // Empty or null parts become placeholders, so a null BSSID and SSID give noBssid_noSsid.
        String key = "";
        if (BSSID == null || BSSID.length() == 0)
            key += "noBssid";
        else
            key += BSSID;
        key += "_";
        if (SSID == null || SSID.length() == 0)
            key += "noSsid";
        else
            key += SSID;

        return key;
    }

    /**
     * Every stored record counts toward the 200 cap in handleStateChange.
     */
    private void flushInfo()
    {
        StringBuilder sb = new StringBuilder();
        appendInfo(sb, info);
        Monitor.getInstance().storeMetadata(getTag(), sb.toString());
        reportCount++;
    }

    /**
     * All access-point records go into one metadata entry as back-to-back wai{...} strings; a
     * record with neither BSSID nor SSID adds nothing.
     */
    private void reportRecords(Collection<WifiRecord> records)
    {
        if (records != null && records.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (WifiRecord r : records)
            {
                if (r != null)
                    sb.append(r.toRecordString());
            }
            Monitor.getInstance().storeMetadata(getTag(), sb.toString());
        }
    }

    /**
     * Creates a String from detected APs
     */
    public StringBuilder describe()
    {
        // Returns an empty builder when there is neither a connection nor a recent scan.
        JsonBuilder report = createReport();
        return report != null
                ? new StringBuilder()
                        .append(report.toString())
                : new StringBuilder();
    }

    public JsonBuilder createReport()
    {
        JsonBuilder content = buildDefaultReport();
        return content != null
                ? new JsonBuilder()
                        .putObject("wi", content)
                : null;
    }

    private JsonBuilder buildDefaultReport()
    {
        // Five strongest cells plus per-frequency counts.
        return buildReport(5, true);
    }

    private JsonBuilder buildReport(int maxCells, boolean includeFrequencies)
    {
        WifiInfoSnapshot wifiInfo = wifiData.getConnectionInfo();
        boolean connected = isConnected(wifiInfo);
        boolean hasRecentScan = hasRecentScan();
        // Returns null unless there is a connection or a recent scan.
        if (!connected && !hasRecentScan)
        {
            return null;
        }
        JsonBuilder b = new JsonBuilder();
        b.putInt("v", 4);
        // Only the connected BSSID is tagged "s"; its power field carries the connection's link
        // speed, and other cells get -1.
        String connectedBssid = connected
                ? wifiInfo.getBssid()
                : "";
        int connectedPower = connected
                ? wifiInfo.getLinkSpeed()
                : -1;
        if (hasRecentScan)
        {
            b.putTimestamp("t", timestamp);
            // The queue holds all scan results, strongest first, for the top-cell loop and the
            // connected-cell search.
            PriorityQueue<ScanResult> pq = new PriorityQueue<>(10, new ScanLevelComparator());
            pq.addAll(scanResults);
            boolean foundConnected = false;
            // Takes up to maxCells cells strongest first, tagging the connected one s and the
            // others w.
            for (int i = 0; i < maxCells && !pq.isEmpty(); ++i)
            {
                ScanResult s = pq.poll();
                boolean isConnected = s.BSSID != null && s.BSSID.equals(connectedBssid);
                foundConnected |= isConnected;
                b.merge(buildCell(isConnected
                        ? "s"
                        : "w", s.BSSID, s.SSID, detailed, s.frequency,
                        s.level, isConnected
                                ? connectedPower
                                : -1,
                        -1, -1, 0));
            }
            // Always include the current connection if available.
            if (!foundConnected)
            {
                // Drains the rest of the queue for the connected BSSID, so it is added even when
                // weaker than the top cells.
                for (ScanResult s = pq.poll(); s != null; s = pq.poll())
                {
                    if (s.BSSID != null && s.BSSID.equals(connectedBssid))
                    {
                        b.merge(buildCell("s", s.BSSID, s.SSID, detailed, s.frequency,
                                s.level, connectedPower, -1, -1, 0));
                    }
                }
            }
            pq.clear();
            if (includeFrequencies)
            {
                // Add per channel overview of all found transmitters
                SparseIntArray freqs = new SparseIntArray();
                // Counts every scan result per frequency. SparseIntArray keeps keys ascending, so
                // three results on 2412 and one on 5180 give 2412|3 then 5180|1.
                for (ScanResult s : scanResults)
                {
                    pq.add(s);
                    int c = freqs.get(s.frequency, 0) + 1;
                    freqs.put(s.frequency, c);
                }
                if (freqs.size() > 0)
                {
                    JsonBuilder fc = new JsonBuilder();
                    for (int i = 0; i < freqs.size(); ++i)
                    {
                        fc.putJoined("e", new JsonBuilder.DelimitedBuilder("|")
                                .append(Integer.valueOf(freqs.keyAt(i)))
                                .append(Integer.valueOf(freqs.valueAt(i))));
                    }
                    b.putObject("f", fc);
                }
            }
        }
        else if (connected)
        {
            // Without a recent scan, only the connection is reported from WifiInfoSnapshot.
            // Frequency is -1, and the max link speeds and Wi-Fi standard fill the last three
            // fields.
            b.putTimestamp("t", SystemStats.getCurrentTimeMillis());
            b.merge(buildCell("s", wifiInfo.getBssid(), wifiInfo.getSsid(), detailed, -1,
                    wifiInfo.getRssi(), wifiInfo.getLinkSpeed(),
                    wifiInfo.getMaxSupportedRxLinkSpeedMbps(),
                    wifiInfo.getMaxSupportedTxLinkSpeedMbps(),
                    wifiInfo.getWifiStandard()));
        }

        return b;
    }

    /**
     * A scan counts as recent for 5 min (300000 on the getElapsedRealtime clock), and only if it has
     * results.
     */
    private boolean hasRecentScan()
    {
        return SystemStats.getElapsedRealtime() - scanTime < 5 * 60 * 1000
                && scanResults != null && scanResults.size() > 0;
    }

    private static boolean isConnected(WifiInfoSnapshot wifiInfo)
    {
        // Connected means a non-empty BSSID in the connection info.
        return wifiInfo != null && wifiInfo.getBssid().length() > 0;
    }

    private JsonBuilder buildCell(String prefix, String bssid, String ssid, boolean detailed,
            int frequency, int rssi, int power, int cellMaxRxLinkSpeedMbps,
            int cellMaxTxLinkSpeedMbps, int wifiMode)
    {
        JsonBuilder b = new JsonBuilder();
        String sBssid = normalizeBssid(bssid);
        String sSsid = formatSsid(ssid, detailed);
        List<String> elements = new ArrayList<String>(5);
        elements.add(sBssid);
        elements.add(sSsid);
        elements.add(String.valueOf(frequency));
        elements.add(String.valueOf(rssi));
        elements.add(String.valueOf(power));
        elements.add(String.valueOf(cellMaxRxLinkSpeedMbps));
        elements.add(String.valueOf(cellMaxTxLinkSpeedMbps));
        elements.add(String.valueOf(wifiMode));
        // Eight fields are joined by "|" under the prefix key: BSSID without colons, SSID,
        // frequency, RSSI, power, max rx speed, max tx speed and mode.
        b.putDelimited(prefix, "|", elements);
        return b;
    }

    private String formatSsid(String ssid, boolean detailed)
    {
        if (detailed)
            return ssid;

        // Without the clear-SSID permission, the SSID passes through ValueFilter.
        String displaySsid = ValueFilter.getFilteredValue(ssid);

        if (displaySsid.length() > 0)
            return displaySsid;

        return "";
    }

    private String normalizeBssid(String ssid)
    {
        String sBssid = "";
        if (ssid != null)
        {
            // For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; null gives an empty string.
            sBssid = ssid.replace(":", "");
            sBssid = sBssid.trim();
        }
        return sBssid;
    }

    private void appendInfo(StringBuilder sb, WifiState info)
    {
        // Writes e{bssid|ssid|time|level|frequency|channel|state|rx|tx|cellId|lac|networkType}
        // with the BSSID stripped of colons, then f{e{freq|count}...} when frequency counts exist.
        // A null BSSID writes nothing.
        if (info != null && info.bssid != null)
        {
            sb.append("e{");

            for (int i = 0; i < info.bssid.length(); i++)
            {
                char c = info.bssid.charAt(i);
                if (c != ':')
                    sb.append(c);
            }
            if (info.ssid != null)
            {
                sb.append("");
                sb.append("|");

                sb.append(info.ssid);
            }
            else
            {
                sb.append("");
                // A null SSID is written as a single space.
                sb.append("| ");
            }

            sb.append("");
            sb.append("|");
            sb.append(DateUtil.formatTimestamp(info.timestamp));

            sb.append("");
            sb.append("|");
            sb.append(info.level);

            sb.append("");
            sb.append("|");
            sb.append(info.frequency);

            sb.append("");
            sb.append("|");
            // As WifiState.updateFrom fills them, channel, cellId, lac and networkType hold the
            // link speed, max rx speed, max tx speed and Wi-Fi standard.
            sb.append(info.channel);

            sb.append("");
            sb.append("|");
            sb.append(stateToCode(info.state));

            sb.append("");
            sb.append("|");
            // WifiState writes deltas outside int range as 0.
            sb.append(info.rxDeltaString());

            sb.append("");
            sb.append("|");
            sb.append(info.txDeltaString());

            sb.append("");
            sb.append("|");
            sb.append(info.cellId);

            sb.append("");
            sb.append("|");
            sb.append(info.lac);

            sb.append("");
            sb.append("|");
            sb.append(info.networkType);

            sb.append("}");
            if (info.frequencyCounts != null && info.frequencyCounts.size() > 0)
            {
                sb.append("f{");
                for (int i = 0; i < info.frequencyCounts.size(); i++)
                {
                    sb.append("e{");
                    sb.append(info.frequencyCounts.keyAt(i));
                    sb.append("|");
                    sb.append(info.frequencyCounts.valueAt(i));
                    sb.append("}");
                }
                sb.append("}");
            }
        }
    }

    private static int stateToCode(NetworkInfo.State state)
    {
        switch(state)
        {
            case CONNECTED:
                return STATE_CONNECTED;
            case DISCONNECTED:
                return STATE_DISCONNECTED;
            case CONNECTING:
                return STATE_CONNECTING;
            case DISCONNECTING:
                return STATE_DISCONNECTING;
            case SUSPENDED:
                return STATE_SUSPENDED;
            default:
                return STATE_UNKNOWN;
        }
    }

    @Override
    public StringBuilder dump()
    {
        // Builds a snapshot stamped now. While connected, traffic since the last base is written
        // and the base moves to the current total, so each dump covers the bytes since the
        // previous dump or the connect.
        info.timestamp = SystemStats.getCurrentTimeMillis();

        if (state == NetworkInfo.State.CONNECTED && trafficSource != null && trafficEnabled)
        {
            // With no base yet, only the base is taken and the delta stays 0.
            if (rxBase > 0)
                info.setRxDelta(trafficSource.getRxTotal() - rxBase);
            rxBase = trafficSource.getRxTotal();
            if (txBase > 0)
                info.setTxDelta(trafficSource.getTxTotal() - txBase);
            txBase = trafficSource.getTxTotal();
        }

        StringBuilder sb = new StringBuilder();
        appendInfo(sb, info);
        // Deltas are zeroed after the returned copy is built, so flushInfo then stores the record
        // again with zero deltas.
        info.setRxDelta(0);
        info.setTxDelta(0);

        flushInfo();

        // Reopens the 200-record cap for state changes.
        reportCount = 0;

        return sb;
    }

    public int getWifiState()
    {
        // Returns the raw WifiManager WIFI_STATE_* code.
        return wifiData.getWifiState();
    }

    @Override
    public String getTag()
    {
        return "Wifi";
    }

    @Override
    public void onWifiRssiChanged(int cellId)
    {
    }

    @Override
    public void onWifiStateChanged(int cellId)
    {
    }

    @Override
    public String getVersion()
    {
        return "v{4}";
    }

    @Override
    public Dumpable getDumpable()
    {
        return this;
    }

    /**
     * Orders by level descending, so -40 dBm comes before -70 dBm and the queue head is the
     * strongest; a null first argument sorts ahead.
     */
    private class ScanLevelComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareLevel((ScanResult) o1, (ScanResult) o2);
        }

        public int compareLevel(ScanResult o1, ScanResult o2)
        {
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;
            if (o1.level > o2.level)
                return -1;
            if (o1.level < o2.level)
                return 1;
            if (o1.level == o2.level)
                ;

            return 0;
        }

    }
}
