/*
 * Mutable record of one speed test's measurements and outcome: speeds, latency, counters,
 * timestamps, server and provider data, an optional router QueryResult and the trigger that
 * started it. SSID, wifi flag and signal level live in a ConnectionInfo that getInfoText,
 * getInfoCode and getInfoRank read through and setInfo replaces as a whole. The six outcome
 * booleans pack into one int with encodeFlags and unpack with decodeFlags. getEffectiveSpeed
 * reduces download and upload speed to a single number, and calculateWebThroughput derives a rate
 * from sampleSize and lossCount.
 */
package com.tm.speedtest.config;

import com.tm.net.probe.ConnectionInfo;
import com.tm.speedtest.result.QueryResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

public class TestState {
    int packetCount = 0;
    int errorCount = 0;
    double downloadSpeed = 0.0;
    double uploadSpeed = 0.0;
    /**
     * Defaults to AVERAGE until setThroughputCalculationMethod changes it; no computation in this
     * class reads it.
     */
    ThroughputCalculationMethod throughputCalculationMethod = ThroughputCalculationMethod.AVERAGE;
    /**
     * Starts as a fresh ConnectionInfo so the info getters and setters work before any setInfo
     * call.
     */
    private ConnectionInfo connectionInfo = new ConnectionInfo();
    /**
     * Protected, like minLatency, maxLatency, providerName and country, so subclasses can read and
     * write it directly; both constructors set it.
     */
    protected long testId = 0;
    protected double minLatency = 0.0;
    protected double maxLatency = 0.0;
    int progress = 0;
    int threadIndex = 0;
    double meanSpeed = 0.0;
    double peakSpeed = 0.0;
    double medianSpeed = 0.0;
    double stdDevSpeed = 0.0;
    double averageSpeed = 0.0;
    double finalSpeed = 0.0;
    String ipAddress = "";
    /**
     * Besides its getter, calculateWebThroughput reads this value and multiplies it by 8192.
     */
    int sampleSize = 0;
    /**
     * calculateWebThroughput also uses this value as its divisor, so zero or negative values make
     * that method return 0.
     */
    int lossCount = 0;
    int retryCount = 0;
    int bufferCount = 0;
    int streamIndex = 0;
    String testTag = "";
    /**
     * Stays null until setQueryResult, so callers of getQueryResult must handle null.
     */
    private QueryResult queryResult = null;
    String serverName = "";
    protected String providerName = "";
    protected String country = "";
    long bytesSent = 0;
    long startTimestamp = 0;
    long endTimestamp = 0;
    long latency = 0;
    long bytesReceived = 0;
    int sampleRate = 0;
    int workerCount = 0;
    int threadCount = 0;
    long elapsedMillis = 0;
    /**
     * Outcome flags finished through cached each map to one bit in encodeFlags and decodeFlags, so
     * adding a flag means changing both methods.
     */
    boolean finished = false;
    boolean cancelled = false;
    boolean timedOut = false;
    boolean failed = false;
    boolean warning = false;
    boolean cached = false;
    private final EmptyMarker emptyMarker = new EmptyMarker();
    /**
     * The trigger is USER_INITIATED when the one-argument constructor is used.
     */
    TestTrigger result;

    public TestState(long id, TestTrigger result) {
        this.testId = id;
        this.result = result;
    }

    /**
     * Delegates with TestTrigger.USER_INITIATED as the default trigger.
     */
    public TestState(long id) {
        this(id, TestTrigger.USER_INITIATED);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    public void setThreadIndex(int threadIndex) {
        this.threadIndex = threadIndex;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public int getLossCount() {
        return lossCount;
    }

    public void setLossCount(int lossCount) {
        this.lossCount = lossCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public void setStreamIndex(int streamIndex) {
        this.streamIndex = streamIndex;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    /**
     * Reads the SSID of whichever ConnectionInfo setInfo last installed, not a copy held here.
     */
    public String getInfoText() {
        return this.connectionInfo.getSsid();
    }

    public void setInfoText(String infoText) {
        this.connectionInfo.setSsid(infoText);
    }

    public double getMeanSpeed() {
        return meanSpeed;
    }

    public void setMeanSpeed(double meanSpeed) {
        this.meanSpeed = meanSpeed;
    }

    public double getPeakSpeed() {
        return peakSpeed;
    }

    public void setPeakSpeed(double peakSpeed) {
        this.peakSpeed = peakSpeed;
    }

    public double getMedianSpeed() {
        return medianSpeed;
    }

    public void setMedianSpeed(double medianSpeed) {
        this.medianSpeed = medianSpeed;
    }

    public double getStdDevSpeed() {
        return stdDevSpeed;
    }

    public void setStdDevSpeed(double stdDevSpeed) {
        this.stdDevSpeed = stdDevSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getFinalSpeed() {
        return finalSpeed;
    }

    public void setFinalSpeed(double finalSpeed) {
        this.finalSpeed = finalSpeed;
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * Backed by the ConnectionInfo wifi flag.
     */
    public int getInfoCode() {
        return this.connectionInfo.getWifiFlag();
    }

    public void setInfoCode(int infoCode) {
        this.connectionInfo.setWifiFlag(infoCode);
    }

    /**
     * Backed by the ConnectionInfo signal level.
     */
    public int getInfoRank() {
        return this.connectionInfo.getSignalLevel();
    }

    public void setInfoRank(int infoRank) {
        this.connectionInfo.setSignalLevel(infoRank);
    }

    /**
     * Swaps the reference, so values written earlier through setInfoText, setInfoCode or
     * setInfoRank into the old object are no longer visible. Later info setters write into the
     * passed object, and passing null makes every info getter and setter throw
     * NullPointerException.
     */
    public void setInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public String getServer() {
        return serverName;
    }

    public void setServer(String server) {
        this.serverName = server;
    }

    public double getDownloadSpeed() {
        return this.downloadSpeed;
    }

    public double getUploadSpeed() {
        return this.uploadSpeed;
    }

    public void setDownloadSpeed(double speed) {
        this.downloadSpeed = speed;
    }

    public void setUploadSpeed(double speed) {
        this.uploadSpeed = speed;
    }

    public void setMaxLatency(double latency) {
        this.maxLatency = latency;
    }

    public void setMinLatency(double latency) {
        this.minLatency = latency;
    }

    public void setPacketCount(int rxPackets) {
        this.packetCount = rxPackets;
    }

    public void setErrorCount(int rxErrors) {
        this.errorCount = rxErrors;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean hasWarning() {
        return warning;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    /**
     * Packs the flags into bits 0 to 5 with values finished=1, cancelled=2, timedOut=4, failed=8,
     * warning=16 and cached=32. For example, finished plus failed gives 1|8 = 9. Only the low six
     * bits are ever set, so the byte accumulator holds every possible result (at most 63) without
     * turning negative.
     */
    public int encodeFlags() {
        byte flags = 0x0;
        flags |= isFinished() ? 0x1 : 0x0; // 0

        flags |= (isCancelled() ? 0x1 : 0x0) << 1; // 1

        flags |= (isTimedOut() ? 0x1 : 0x0) << 2; // 2

        flags |= (isFailed() ? 0x1 : 0x0) << 3; // 3

        flags |= (hasWarning() ? 0x1 : 0x0) << 4; // 4

        flags |= (isCached() ? 0x1 : 0x0) << 5; // 5

        return flags;
    }

    /**
     * Inverse of encodeFlags: each of bits 0 to 5 assigns one boolean and higher bits are ignored.
     * Every flag is overwritten, so 9 sets finished and failed and clears the other four.
     */
    public void decodeFlags(int flags) {
        finished = (flags & 0x1) > 0; // 0

        cancelled = ((flags >> 1) & 0x1) > 0; // 1

        timedOut = ((flags >> 2) & 0x1) > 0; // 2

        failed = ((flags >> 3) & 0x1) > 0; // 3

        warning = ((flags >> 4) & 0x1) > 0; // 4

        cached = ((flags >> 5) & 0x1) > 0; // 5

    }

    public int getPacketCount() {
        return this.packetCount;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public long getTestId() {
        return this.testId;
    }

    public void setTestId(long testId) {
        this.testId = testId;
    }

    public double getMinLatency() {
        return this.minLatency;
    }

    public double getMaxLatency() {
        return this.maxLatency;
    }

    /**
     * Returns the smaller speed when both are positive, otherwise the one positive speed,
     * otherwise 0. For example, download 50.0 with upload 10.0 gives 10.0, and download 50.0 with
     * upload 0 gives 50.0. Negative speeds are treated like 0.
     */
    public double getEffectiveSpeed() {
        if (downloadSpeed > 0 && uploadSpeed > 0) {
            return Math.min(downloadSpeed, uploadSpeed);
        }

        if (downloadSpeed > 0) {
            return downloadSpeed;
        }

        if (uploadSpeed > 0) {
            return uploadSpeed;
        }
        // The long literal widens to 0.0 as the double result.
        return 0L;
    }

    public void setThroughputCalculationMethod(ThroughputCalculationMethod method) {
        this.throughputCalculationMethod = method;
    }

    public ThroughputCalculationMethod getThroughputCalculationMethod() {
        return throughputCalculationMethod;
    }

    /**
     * Throughput of the website step in kbit/s, from the page volume in KB (sampleSize) and the
     * load time in ms (lossCount); 0 without a load time.
     */
    public int calculateWebThroughput() {
        // Guards the division below: a zero or negative divisor returns 0 instead of throwing
        // ArithmeticException.
        if (lossCount <= 0) {
            return 0;
        }
        // Long arithmetic keeps sampleSize * 8192 from overflowing int. For example, sampleSize
        // 500 and lossCount 2000 give 4096000 / 2000 = 2048. The cast truncates the quotient to
        // int.
        return (int) ((sampleSize * 1024L * 8L) / lossCount);
    }

    /**
     * Returns the TestTrigger, not a measurement.
     */
    public TestTrigger getResult() {
        return result;
    }

    public void setResult(TestTrigger result) {
        this.result = result;
    }

}
