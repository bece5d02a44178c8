/*
 * Measures network throughput by running several download or upload tasks on their own threads,
 * each recording samples into its own SampleBuffer, while one monitor thread drains a signal
 * queue. Callers of updateLimits queue a progress percent whenever it grows, and each such value
 * makes the monitor cut the samples since the last reference time into a Bucket of at least 100 ms
 * and post running rates to the Handler. A STOP_SIGNAL, from stop or from recordError once every
 * task has reported, or a limit found on a one-second poll timeout, ends the loop through finish,
 * which posts the finished or error message and cancels the tasks. Rates are bytes*8 per
 * millisecond over all buckets, the last 15, or a trimmed set of grouped buckets, and appendTables
 * serialises buckets and TrafficStats samples into a report table. A start method must run first,
 * since reset allocates the buffers that tasks and rate methods read.
 */
package com.tm.netperf.task;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.ReportTable;
import com.tm.timeutil.DateUtil;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ThroughputCollector
{
    /**
     * Growable per-thread sample log in which start time, end time and byte count share one index;
     * buildBucket consumes entries in order by advancing readIndex, and the running totals feed
     * getTotalBytes and the log state.
     */
    public class SampleBuffer
    {
        int           capacity;
        /**
         * Advanced only by buildBucket; findSampleTime scans from here, so samples before it have
         * already been counted in a bucket.
         */
        int           readIndex;
        int           sampleCount;
        long          firstTimestamp, lastTimestamp;
        int           totalTimeDelta, totalBytes;
        long[]        startTimes, endTimes;
        int[]         sampleBytes;

        SampleBuffer(int initialCapacity)
        {
            capacity = initialCapacity;
            startTimes = new long[capacity];
            endTimes = new long[capacity];
            sampleBytes = new int[capacity];
        }

        /**
         * When the arrays are full, capacity doubles (2048 becomes 4096) and all three arrays are
         * copied before the new sample is written at sampleCount.
         */
        public void addSample(long start, long end, int bytes)
        {
            if (sampleCount >= capacity)
            {
                capacity *= 2;
                long[] large = new long[capacity];
                System.arraycopy(startTimes, 0, large, 0, startTimes.length);
                startTimes = large;
                large = new long[capacity];
                System.arraycopy(endTimes, 0, large, 0, endTimes.length);
                endTimes = large;
                int[] intLarge = new int[capacity];
                System.arraycopy(sampleBytes, 0, intLarge, 0, sampleBytes.length);
                sampleBytes = intLarge;
            }
            startTimes[sampleCount] = start;
            endTimes[sampleCount] = end;
            sampleBytes[sampleCount] = bytes;
            totalBytes += bytes;
            // Each span is narrowed to int before it is added, so totalTimeDelta is the sum of
            // per-sample spans, not the wall-clock span.
            totalTimeDelta += (int) (end - start);
            // Zero means unset, so only the start of the first sample is kept here, while
            // lastTimestamp follows every new sample.
            if (firstTimestamp == 0)
            {
                firstTimestamp = start;
            }
            lastTimestamp = end;
            ++sampleCount;
        }
    }
    // queued to end the monitoring loop
    private final static Integer        STOP_SIGNAL     = -999;
    /**
     * One buffer per task thread; index i is handed to task i, and reset replaces every buffer
     * before a run.
     */
    private final SampleBuffer[]        threadSamples;
    private final Handler               handler;
    private final CancellableTask[]     tasks;
    private final Thread[]              threads;
    private int[]                       errorCodes;
    private String[]                    errorMessages;
    /**
     * Snapshots of the platform byte counters; the arrays have a fixed 150 entries and writes past
     * that are dropped.
     */
    private long[]                      totalBytesSamples, mobileBytesSamples;
    private long[]                      sampleTimes;
    /**
     * buckets holds raw buckets in arrival order; groupedBuckets is preallocated so groupBuckets
     * can overwrite its entries in place on every rate calculation.
     */
    private Bucket[]                    buckets, groupedBuckets;
    /**
     * Carries progress percents and STOP_SIGNAL from other threads to the monitor; with room for
     * 100 entries, offer drops a value when full while put blocks.
     */
    private final ArrayBlockingQueue<Integer> signalQueue;
    private final List<ErrorEvent>            results;
    /**
     * startCounter is wall-clock time for the report's dt field; startTime is elapsed realtime
     * used for the monitor's overall timeout.
     */
    private long                        startTime, startCounter;
    /**
     * referenceTime is the end of the last built bucket; firstTimestamp caches the earliest sample
     * start across all buffers.
     */
    private long                        referenceTime, firstTimestamp;
    private int                         sampleCount, bucketCount, durationMs,
            validBucketCount;
    /**
     * Sorts buckets fastest first, with nulls placed after all non-null buckets.
     */
    private final Comparator<Bucket> bucketOrder = (Bucket lhs, Bucket rhs) -> compareBuckets(lhs, rhs);
    /**
     * lastBytes holds the bytes of the previous upload bucket; finalRate is the last-15-bucket
     * rate, also sent with the finished or error message.
     */
    private int                         lastBytes, finalRate;
    /**
     * totalBytes here is the requested byte limit set by a start method, not the bytes
     * transferred; peakPercent is the highest progress value queued so far.
     */
    private int                         totalBytes, peakPercent;
    /**
     * Counts tasks that have not yet called recordError; reaching zero queues STOP_SIGNAL.
     */
    private int                         remainingTasks, threadCount = 2;
    /**
     * Stops a second monitor thread from being started and is cleared when the monitor loop exits.
     */
    private boolean                     running, download;
    private final LimitState            limits          = new LimitState();
    private ThroughputCalculationMethod method;
    private final JsonBuilder           connLogs        = new JsonBuilder();
    private String                      baseUrl;

    /**
     * Per-thread arrays are sized by threadCount, while the sample and bucket arrays hold 150
     * entries; threadSamples stays filled with nulls until reset runs inside a start method.
     */
    public ThroughputCollector(Handler handler, int threadCount,
                               ThroughputCalculationMethod method, boolean download,
                               int durationMs)
    {
        this.handler = handler;
        this.method = method;
        this.threadCount = threadCount;
        this.download = download;
        logTag = download ? "RO.STCollectorDL" : "RO.STCollectorUL";
        threadSamples = new SampleBuffer[this.threadCount];
        tasks = new CancellableTask[this.threadCount];
        threads = new Thread[this.threadCount];
        errorCodes = new int[this.threadCount];
        errorMessages = new String[this.threadCount];
        int expectedSamples = 150;
        totalBytesSamples = new long[expectedSamples];
        mobileBytesSamples = new long[expectedSamples];
        sampleTimes = new long[expectedSamples];
        int expectedBuckets = expectedSamples;
        buckets = new Bucket[expectedBuckets];
        groupedBuckets = new Bucket[expectedBuckets];
        // Filling every slot lets groupBuckets call set on existing objects instead of allocating
        // groups on each rate calculation.
        for (int i = 0; i < groupedBuckets.length; ++i)
        {
            groupedBuckets[i] = new Bucket();
        }
        signalQueue = new ArrayBlockingQueue<>(100);
        // Synchronized because the tasks and the monitor thread can add to it from different
        // threads.
        results = Collections.synchronizedList(new ArrayList<>(this.threadCount));
        this.durationMs = durationMs;
    }

    public int getTotalMb()
    {
        // Uses the requested size, not the transferred bytes; shifting by 20 divides by 1048576,
        // so 10485760 gives 10.
        return totalBytes >> 20;
    }

    public int getDurationSec()
    {
        // Integer division truncates, so 2500 ms gives 2.
        return durationMs / 1000;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public List<ErrorEvent> getResults()
    {
        return results;
    }

    /**
     * Higher rate sorts first; equal rates compare as 0, and a null sorts after any bucket.
     */
    private static int compareBuckets(Bucket lhs, Bucket rhs)
    {
        if (lhs == null || rhs == null)
        {
            if (lhs == null && rhs == null)
            {
                return 0;
            }
            else if (lhs == null)
            {
                return 1;
            }
            else
            {
                return -1;
            }
        }
        if (rhs.rate == lhs.rate)
        {
            return 0;
        }
        return lhs.rate > rhs.rate ? -1 : 1;
    }

    /**
     * Creates an array of threads and tasks and runs them. Each task stores its
     * own data traffic information, which is stored in bucket objects and
     * evaluated by a corresponding monitoring thread.
     * 
     * @param size
     *            the requested number of bytes
     */
    public void startDownload(final String baseUrl, int size)
    {
        // Timestamps are taken before reset and the monitor start, and tasks are all built in one
        // loop and started in a second, so every thread object exists before any task runs.
        startCounter = SystemStats.getCurrentTimeMillis();
        startTime = SystemStats.getElapsedRealtime();
        this.baseUrl = baseUrl;
        reset();
        startMonitor();
        totalBytes = size;
        // create and run each task in an own thread
        for (int i = 0; i < threadCount; i++)
        {
            // Each task gets its own sample buffer plus the shared results list.
            tasks[i] = new DownloadTask(this, threadSamples[i], baseUrl,
                    results);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < threadCount; i++)
        {
            threads[i].start();
        }
    }

    /**
     * The baseUrl field is set to a fixed script path for reporting, while each task posts to one
     * of testFilePaths chosen by its index.
     */
    public void startUpload(final String baseUrl, int size)
    {
        Logger.logInfo(logTag, "upload");
        startCounter = SystemStats.getCurrentTimeMillis();
        startTime = SystemStats.getElapsedRealtime();
        reset();
        startMonitor();
        totalBytes = size;
        this.baseUrl = baseUrl + "/testfolder/ds3jhgs7.php";
        // create and run each task in an own thread
        for (int i = 0; i < threadCount; i++)
        {
            // Paths cycle by thread index modulo 4, so thread 5 uses the second path.
            String url = baseUrl + testFilePaths[i % testFilePaths.length];
            tasks[i] = new UploadTask(this, threadSamples[i], url, results);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < threadCount; i++)
        {
            threads[i].start();
        }
    }

    /**
     * put blocks while the queue holds 100 entries; any exception is discarded, and the monitor
     * calls finish once it takes the signal.
     */
    public void stop()
    {
        try
        {
            signalQueue.put(STOP_SIGNAL);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * If there are any non-null entries in tasks or threads, cancel or
     * interrupt them.
     */
    private void cleanUp()
    {
        // Cancels each task, then interrupts its thread, nulling both slots so a later call does
        // nothing for them; collectLogs must read tasks before this runs.
        Logger.logDebug(logTag, "cleanUp()");
        for (int i = 0; i < threadCount; i++)
        {
            if (tasks[i] != null)
            {
                Logger.logDebug(logTag, "interrupt task " + i);
                tasks[i].cancel();
                tasks[i] = null;
            }
            if (threads[i] != null)
            {
                try
                {
                    Logger.logDebug(logTag, "interrupt thread " + i);
                    threads[i].interrupt();
                    threads[i] = null;
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Each call counts one task as done; a positive code and its message are copied into every
     * slot that still holds 0, so the first error fills all slots and later errors leave them
     * unchanged.
     */
    void recordError(int errorCode, String errorMessage)
    {
        if (errorCode > 0)
        {
            for (int i = 0; i < threadCount; i++)
            {
                if (errorCodes[i] == 0)
                {
                    errorCodes[i] = errorCode;
                    errorMessages[i] = errorMessage;
                }
            }
        }
        --remainingTasks;
        // When the last task reports, the monitor is told to finish, even if no limit was reached.
        if (remainingTasks <= 0)
        {
            try
            {
                signalQueue.put(STOP_SIGNAL);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * clears results internally and prepares for next measurement run
     */
    private void reset()
    {
        for (int i = 0; i < threadCount; i++)
        {
            // Fresh 2048-entry buffers per thread discard samples and readIndex from an earlier
            // run.
            threadSamples[i] = new SampleBuffer(2048);
        }
        Arrays.fill(sampleTimes, 0);
        Arrays.fill(totalBytesSamples, 0);
        Arrays.fill(mobileBytesSamples, 0);
        Arrays.fill(buckets, null);
        Arrays.fill(errorCodes, 0);
        Arrays.fill(errorMessages, null);
        sampleCount = 0;
        bucketCount = 0;
        lastBytes = 0;
        remainingTasks = threadCount;
        peakPercent = 0;
        referenceTime = 0;
        firstTimestamp = 0;
        // Removes leftover signals, such as a STOP_SIGNAL from a previous run, that would
        // otherwise end the new monitor at once.
        signalQueue.clear();
    }

    /**
     * Progress is the larger of the time share and the byte share, capped at 100. With durationMs
     * 10000, elapsed 2500, a limit of 8000000 and 4000000 bytes transferred, time gives 25 and
     * bytes give 50, so 50 is returned. A zero limit makes the double division yield NaN (cast to
     * 0) or Infinity (cast to Integer.MAX_VALUE, capped to 100).
     */
    private int calculatePercent(int elapsedTime, int totalBytes)
    {
        double percent = elapsedTime;
        percent *= 100;
        percent /= durationMs;
        int timePercent = (int) percent;
        percent = totalBytes;
        percent *= 100;
        percent /= this.totalBytes;
        int bytesPercent = Math.max(timePercent, (int) percent);
        int actualPercent = Math.min(100, bytesPercent);
        return Math.min(100, actualPercent);
    }

    /**
     * Refreshes the limit state before testing, so the answer reflects the current sample totals.
     */
    boolean isLimitReached()
    {
        updateLimits();
        return limits.isAnyLimitReached();
    }

    /**
     * Updates the limit state from the elapsed time and the transferred bytes
     * and queues the progress in percent whenever it has grown.
     */
    void updateLimits()
    {
        // limit the task to predefined values for elapsed time and bytes
        limits.byteLimit = totalBytes;
        limits.durationLimit = durationMs;
        // Elapsed time is the span from the earliest sample start to the latest sample end across
        // all buffers, and is 0 before any sample exists.
        int elapsedTime = getSpanMs();
        int totalBytes = getTotalBytes();
        int percent = calculatePercent(elapsedTime, totalBytes);
        // Only growth is queued, so each percent value reaches the monitor at most once per run;
        // if offer finds the queue full the value is lost, but peakPercent has already been
        // raised.
        if (percent > peakPercent)
        {
            peakPercent = percent;
            try
            {
                signalQueue.offer(peakPercent);
            }
            catch (Exception e)
            {
            }
        }
        limits.bytes = totalBytes;
        limits.elapsedMs = elapsedTime;
    }

    /**
     * Sums the per-thread running totals into an int.
     */
    public int getTotalBytes()
    {
        int totalBytes = 0;
        for (int i = 0; i < threadCount; i++)
        {
            totalBytes += threadSamples[i].totalBytes;
        }
        return totalBytes;
    }

    private int getSpanMs()
    {
        return (int) (getLastTimestamp() - getFirstTimestamp());
    }

    /**
     * The result comes from the last slot only: its code if positive, otherwise 0; since
     * recordError fills every empty slot, {5, 5} gives 5.
     */
    public int getErrorCode()
    {
        int errorCode = 0;
        for (int code : errorCodes)
        {
            errorCode = code > 0 ? code : 0;
        }
        return errorCode;
    }

    /**
     * Returns the last non-null message, or an empty string when no error was recorded.
     */
    public String getErrorMessage()
    {
        String errorMessage = null;
        for (String message : errorMessages)
        {
            if (message != null)
            {
                errorMessage = message;
            }
        }
        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * Appends one counter snapshot; once 150 samples are stored, further calls do nothing.
     */
    void recordSample(long time, long totalBytes, long mobileBytes)
    {
        if (sampleCount >= 0 && sampleCount < sampleTimes.length)
        {
            sampleTimes[sampleCount] = time;
            totalBytesSamples[sampleCount] = totalBytes;
            mobileBytesSamples[sampleCount] = mobileBytes;
            ++sampleCount;
        }
    }

    /**
     * Writes only into a slot whose total is still 0 and raises sampleCount to cover the index, so
     * index 7 with a count of 3 makes the count 8 and leaves slots 3 to 6 as zeros.
     */
    void recordSampleAt(int index, long time, long totalBytes, long mobileBytes)
    {
        if (index >= 0 && index < totalBytesSamples.length
                && totalBytesSamples[index] == 0)
        {
            sampleTimes[index] = time;
            totalBytesSamples[index] = totalBytes;
            mobileBytesSamples[index] = mobileBytes;
            sampleCount = Math.max(sampleCount, index + 1);
        }
    }

    /**
     * Cached once positive; before any sample exists the minimum nonzero first start is 0, so
     * every buffer is rescanned on each call.
     */
    private long getFirstTimestamp()
    {
        if (firstTimestamp > 0)
        {
            return firstTimestamp;
        }
        long firstTimestampCand = 0;
        for (int i = 0; i < threadCount; i++)
        {
            long candidate = threadSamples[i].firstTimestamp;
            if (candidate > 0
                    && (firstTimestampCand == 0 || candidate < firstTimestampCand))
            {
                firstTimestampCand = candidate;
            }
        }
        firstTimestamp = firstTimestampCand;
        return firstTimestamp;
    }

    /**
     * Not cached, because the latest end grows with every sample.
     */
    private long getLastTimestamp()
    {
        long lastTimestamp = 0;
        for (int i = 0; i < threadCount; i++)
        {
            long candidate = threadSamples[i].lastTimestamp;
            if (candidate > 0
                    && (lastTimestamp == 0 || candidate > lastTimestamp))
            {
                lastTimestamp = candidate;
            }
        }
        return lastTimestamp;
    }

    /**
     * Starting at referenceTime, each thread supplies the end of its first unread sample ending at
     * least 100 ms later; the latest of these becomes the bucket end, and every unread sample
     * ending by then is consumed. Example: reference 1000, thread 0 ends at 1050 and 1120, thread
     * 1 at 1080 and 1210; the candidates are 1120 and 1210, so all four samples form one 210 ms
     * bucket.
     */
    private Bucket buildBucket()
    {
        if (referenceTime == 0)
        {
            referenceTime = getFirstTimestamp();
        }
        long lastTimestamp = 0;
        // try to build a minimum bucket of 100ms length
        for (int i = 0; i < threadCount; i++)
        {
            long timestamp = findSampleTime(threadSamples[i], referenceTime,
                    100);
            if (lastTimestamp == 0)
            {
                lastTimestamp = timestamp;
            }
            if (timestamp > lastTimestamp)
            {
                lastTimestamp = timestamp;
            }
        }
        // No thread has a sample ending 100 ms past the reference yet, so no bucket is built and
        // recordBucket posts nothing.
        if (lastTimestamp <= 0)
        {
            return null;
        }
        int bytes = 0;
        for (int i = 0; i < threadCount; i++)
        {
            SampleBuffer samples = threadSamples[i];
            final int sampleCount = samples.sampleCount;
            while (samples.readIndex < sampleCount)
            {
                if (samples.endTimes[samples.readIndex] <= lastTimestamp)
                {
                    int sampleBytes = samples.sampleBytes[samples.readIndex];
                    bytes += sampleBytes;
                    ++samples.readIndex;
                }
                else
                {
                    break;
                }
            }
        }
        int durationMs = (int) (lastTimestamp - referenceTime);
        Bucket bucket = new Bucket();
        // Download buckets carry their own bytes, while upload buckets carry the previous bucket's
        // bytes, so upload byte counts lag one bucket behind their durations.
        if (download)
        {
            bucket.set(durationMs, bytes);
        }
        else
        {
            // use the bytes of the previous bucket
            bucket.set(durationMs, lastBytes);
            lastBytes = bytes;
        }
        // The reference moves only for a positive duration, so an empty bucket does not shift the
        // next window.
        if (durationMs > 0)
        {
            referenceTime = lastTimestamp;
        }
        return bucket;
    }

    /**
     * -1 sets no minimum duration.
     */
    public int calculateRate()
    {
        return calculateRate(-1);
    }

    /**
     * The trimmed methods receive minMs for their fallback path; any other method gives the rate
     * over all buckets, ignoring minMs.
     */
    private int calculateRate(int minMs)
    {
        switch (method)
        {
        case SKIP_BEST10_WORST40:
            return calculateBest10Worst40(minMs);
        case SKIP_BEST10_WORST30:
            return calculateBest10Worst30(minMs);
        default:
            return getOverallRate();
        }
    }

    public int getOverallRate()
    {
        // The end index is inclusive; passing bucketCount reaches the slot after the last bucket,
        // which holds null and is skipped.
        return calculateRateInRange(buckets, 0, bucketCount, -1);
    }

    public int getBest10Worst40Rate()
    {
        return calculateBest10Worst40(-1);
    }

    public int getBest10Worst30Rate()
    {
        return calculateBest10Worst30(-1);
    }

    private int calculateBest10Worst40(int minMs)
    {
        return trimmedRate(0.1, 0.4, minMs);
    }

    private int calculateBest10Worst30(int minMs)
    {
        return trimmedRate(0.1, 0.3, minMs);
    }

    /**
     * Clamps start to 0 and the inclusive end to the last index, sums non-null buckets, floors the
     * duration at minMs and returns bytes*8 per ms. Three 250 ms buckets of 50000 bytes give
     * 1200000/750 = 1600; one such bucket with minMs 750 gives 400000/750 = 533.
     */
    private static int calculateRateInRange(Bucket[] buckets, int start,
                                            int end, int minMs)
    {
        start = Math.max(0, start);
        end = Math.min(buckets.length - 1, end);
        int durationMs = 0, bytes = 0;
        for (; start <= end; start++)
        {
            Bucket bucket = buckets[start];
            if (bucket != null)
            {
                durationMs += bucket.durationMs;
                bytes += bucket.bytes;
            }
        }
        durationMs = Math.max(durationMs, minMs);
        if (durationMs > 0)
        {
            double result = bytes;
            // 1 byte = 8 bits
            result *= 8;
            result /= durationMs;
            return (int) result;
        }
        return 0;
    }

    /**
     * With fewer than 10 groups the rate covers all buckets with the minMs floor; otherwise groups
     * are sorted fastest first and calculateTrimmedRate drops the fastest cutLow share of the
     * total time before averaging the next part; minMs is used only in the fallback.
     */
    private int trimmedRate(double cutLow, double cutHigh, int minMs)
    {
        int durationMs = groupBuckets();
        if (validBucketCount < 10)
        {
            return calculateRateInRange(buckets, 0, bucketCount, minMs);
        }
        else
        {
            // Only groups filled by this call are copied, since entries past validBucketCount keep
            // values from earlier calls.
            final Bucket[] groups = new Bucket[validBucketCount];
            System.arraycopy(groupedBuckets, 0, groups, 0, validBucketCount);
            Arrays.sort(groups, bucketOrder);
            return calculateTrimmedRate(groups, durationMs, cutLow, cutHigh);
        }
    }

    /**
     * Merges consecutive buckets until a group spans at least 200 ms and holds bytes, so 120 ms
     * and 90 ms buckets form one 210 ms group; the last bucket always closes a group, even a short
     * one. Returns the summed duration of all buckets.
     */
    private int groupBuckets()
    {
        // group buckets
        int durationMs = 0;
        validBucketCount = 0;
        int duration = 0, bytes = 0;
        for (int i = 0; i < bucketCount; i++)
        {
            Bucket bucket = buckets[i];
            durationMs += bucket.durationMs;
            duration += bucket.durationMs;
            bytes += bucket.bytes;
            boolean groupNow = duration >= 200 && bytes > 0;
            groupNow |= i == bucketCount - 1;
            if (groupNow)
            {
                groupedBuckets[validBucketCount].set(duration, bytes);
                duration = 0;
                bytes = 0;
                ++validBucketCount;
            }
        }
        return durationMs;
    }

    /**
     * Example with durationMs 10000, cutLow 0.1 and cutHigh 0.4: cutLowMs is 1000 and cutHighMs is
     * 5000. Groups are skipped until the skipped time reaches 1000 ms, the crossing group
     * included, then added until the kept time reaches 5000 ms, and the rate is kept bytes*8 over
     * kept ms.
     */
    private static int calculateTrimmedRate(Bucket[] groups, int durationMs,
                                            double cutLow, double cutHigh)
    {
        int cutLowMs = (int) (cutLow * (float) durationMs);
        int cutHighMs = (int) ((1 - cutLow - cutHigh) * (float) durationMs);
        // skip buckets until cutLowMs is reached
        // add buckets until cutHighMs is reached
        boolean cut = cutLowMs > 0;
        int total = 0;
        int duration = 0;
        int bytes = 0;
        for (Bucket group : groups)
        {
            if (cut)
            {
                duration += group.durationMs;
                if (duration >= cutLowMs)
                {
                    cut = false;
                }
            }
            else
            {
                total += group.durationMs;
                bytes += group.bytes;
                if (total >= cutHighMs)
                {
                    break;
                }
            }
        }
        if (total > 0)
        {
            double result = bytes;
            result *= 8;
            result /= total;
            return (int) result;
        }
        return 0;
    }

    /**
     * Uses bucket durations but platform counter deltas instead of bucket bytes.
     */
    public int getRateFromSamples()
    {
        return calculateRateFromTimes(buckets, totalBytesSamples, 0, bucketCount);
    }

    private static int calculateRateFromTimes(Bucket[] buckets,
                                              long[] totalBytesSamples, int start,
                                              int end)
    {
        start = Math.max(0, start);
        end = Math.min(buckets.length - 1, end);
        int durationMs = 0, bytes = 0;
        for (; start <= end; start++)
        {
            Bucket bucket = buckets[start];
            // Bucket i is paired with the counter delta between samples i+5 and i+4, the same
            // offset as buffSampleCountOffset; buckets whose sample falls outside the arrays are
            // skipped.
            int bufSample = start + 5;
            if (bucket != null && bufSample > 0
                    && bufSample < totalBytesSamples.length)
            {
                durationMs += bucket.durationMs;
                bytes += totalBytesSamples[bufSample]
                        - totalBytesSamples[bufSample - 1];
            }
        }
        if (durationMs > 0)
        {
            double result = bytes;
            // 1 byte = 8 bits
            result *= 8;
            result /= durationMs;
            return (int) result;
        }
        return 0;
    }

    /**
     * Scans only unread samples and returns the first end time at least minMs after the reference,
     * or 0 when none qualifies.
     */
    private static long findSampleTime(SampleBuffer samples, long reference,
                                       int minMs)
    {
        final int sampleCount = samples.sampleCount;
        for (int i = samples.readIndex; i < sampleCount; i++)
        {
            int durationMs = (int) (samples.endTimes[i] - reference);
            if (durationMs >= minMs)
            {
                return samples.endTimes[i];
            }
        }
        return 0;
    }

    /**
     * collectLogs must run before cleanUp(), which nulls the tasks whose logs it reads.
     */
    private void finish()
    {
        Logger.logDebug(logTag, "done()");
        collectLogs();
        int message;
        // A positive code from getErrorCode selects the error message; finalRate travels as the
        // message object, boxed to an Integer.
        if (getErrorCode() > 0)
            message = download ? MSG_TASK_DOWNLOAD_ERROR
                    : MSG_TASK_UPLOAD_ERROR;
        else
            message = download ? MSG_TASK_DOWNLOAD_FINISHED
                    : MSG_TASK_UPLOAD_FINISHED;
        handler.obtainMessage(message, finalRate).sendToTarget();
        cleanUp();
    }

    /**
     * Runs on the monitor thread for each queued percent: builds a bucket, stores the platform rx
     * or tx counters at the same index, then posts {peak, finalRate, bufferRate}. After 150
     * buckets neither array grows, but rates are still computed and posted.
     */
    private void recordBucket(int peak)
    {
        Bucket bucket;
        bucket = buildBucket();
        if (bucket != null)
        {
            // The counter snapshot is taken right after the bucket is cut, so sample index and
            // bucket index advance together unless other recording calls have already advanced
            // sampleCount.
            if (sampleCount >= 0 && sampleCount < sampleTimes.length)
            {
                sampleTimes[sampleCount] = SystemStats.getElapsedRealtime();
                if (download)
                {
                    totalBytesSamples[sampleCount] = TrafficStats
                            .getTotalRxBytes();
                    mobileBytesSamples[sampleCount] = TrafficStats
                            .getMobileRxBytes();
                }
                else
                {
                    totalBytesSamples[sampleCount] = TrafficStats
                            .getTotalTxBytes();
                    mobileBytesSamples[sampleCount] = TrafficStats
                            .getMobileTxBytes();
                }
                ++sampleCount;
            }
            if (bucketCount >= 0 && bucketCount < buckets.length)
            {
                buckets[bucketCount] = bucket;
                ++bucketCount;
            }
            // update finalRate from the last 15 buckets
            int min = download ? 0 : 750;
            finalRate = calculateRateInRange(buckets,
                    (int) bucketCount - 15, bucketCount, min);
            int bufferRate = calculateRate(min);
            int[] arguments = { peak, finalRate, bufferRate };
            int what = download ? MSG_TASK_DOWNLOAD_RUNNING
                    : MSG_TASK_UPLOAD_RUNNING;
            handler.obtainMessage(what, arguments).sendToTarget();
        }
    }

    /**
     * Each poll waits up to one second. A timeout rechecks limits and the overall deadline,
     * STOP_SIGNAL finishes, and any other value is a progress percent that triggers a bucket.
     * Exceptions are discarded and the loop continues.
     */
    private void runMonitor()
    {
        Thread thisThread = Thread.currentThread();
        while (running && !thisThread.isInterrupted())
        {
            try
            {
                int peak;
                Integer signal = signalQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (signal == null)
                {
                    int elapsedMs = (int) (SystemStats.getElapsedRealtime() - startTime);
                    updateLimits();
                    // With durationMs 10000 the monitor gives up after 20000 ms of elapsed
                    // realtime, even when neither limit is reached.
                    if (limits.isAnyLimitReached() || elapsedMs > durationMs * 2)
                    {
                        results.add(buildResult(elapsedMs, limits));
                        finish();
                        break;
                    }
                }
                if (STOP_SIGNAL.equals(signal))
                {
                    // signalled stop
                    finish();
                    break;
                }
                if (signal != null)
                {
                    peak = signal;
                    recordBucket(peak);
                }
            }
            catch (Exception e)
            {
            }
        }
        running = false;
    }

    /**
     * The data limit is checked first; if neither limit holds, the cause is the doubled-duration
     * deadline, reported as a duration limit with the elapsed time and twice durationMs.
     */
    private ErrorEvent buildResult(int elapsedMs, LimitState limits)
    {
        final ErrorEvent error;
        if (limits.isDataReached())
        {
            error = new ErrorEvent(ErrorEvent.Reason.DATA_LIMIT_REACHED)
                    .withArgs(limits.bytes, limits.byteLimit);
        }
        else if (limits.isDurationReached())
        {
            error = new ErrorEvent(ErrorEvent.Reason.DURATION_LIMIT_REACHED)
                    .withArgs(limits.elapsedMs, limits.durationLimit);
        }
        else
        {
            error = new ErrorEvent(ErrorEvent.Reason.DURATION_LIMIT_REACHED)
                    .withArgs(elapsedMs, durationMs * 2);
        }
        return error;
    }

    /**
     * running is set before the thread starts, so the loop condition already holds when runMonitor
     * begins and a second call does not start another monitor.
     */
    private void startMonitor()
    {
        if (!running)
        {
            Thread monitorThread = new Thread(() -> runMonitor());
            running = true;
            monitorThread.start();
        }
    }

    /**
     * Writes mul{threads#span#bytes followed by first#last#count#timeDelta#bytes for each thread,
     * each block introduced by a bar.
     */
    private void appendState(StringBuilder logOutput)
    {
        logOutput.append("mul{");
        logOutput.append(threadCount);
        logOutput.append("#");
        logOutput.append(getSpanMs());
        logOutput.append("#");
        logOutput.append(getTotalBytes());
        for (int i = 0; i < threadCount; ++i)
        {
            logOutput.append("|");
            logOutput.append(threadSamples[i].firstTimestamp);
            logOutput.append("#");
            logOutput.append(threadSamples[i].lastTimestamp);
            logOutput.append("#");
            logOutput.append(threadSamples[i].sampleCount);
            logOutput.append("#");
            logOutput.append(threadSamples[i].totalTimeDelta);
            logOutput.append("#");
            logOutput.append(threadSamples[i].totalBytes);
        }
        logOutput.append("}");
    }

    /**
     * Emits the state block, the start time, and a table of five columns: four leading rows from
     * the first five counter samples, one row per bucket, and for upload two trailing rows. Delay
     * is written as 16-bit shorts and the rest as 32-bit big-endian ints, each column
     * base64-encoded without line wraps.
     */
    public void appendTables(StringBuilder logOutput)
    {
        appendState(logOutput);
        // The requested-size column holds a constant 131072 for download and 1024 for upload.
        int requestTableColSize = download ? 1024 * 128 : 1024;
        String tableName = download ? "TableDL" : "TableUL";
        DataOutputStream delayDataOutputStream = null;
        ByteArrayOutputStream delayBufferOutputStream = null, bufferOutputStream = null, requestTableOutputStream = null, apiTableOutputStream = null, apiMobileTableOutputStream = null;
        DataOutputStream bufferDataOutputStream = null, requestTableDataOutputStream = null, apiTableDataOutputStream = null, apiMobileTableDataOutputStream = null;
        try
        {
            int trailingRows = download ? 0 : 2;
            // Row count used only to presize the streams, at 2 bytes per row for Delay and 4 for
            // the int columns; the streams grow if it is too small.
            int byteSize = bucketCount + 4 + trailingRows;
            logOutput.append("dt{");
            logOutput.append(DateUtil.formatTimestamp(startCounter));
            logOutput.append("}");
            delayBufferOutputStream = new ByteArrayOutputStream(2 * byteSize);
            bufferOutputStream = new ByteArrayOutputStream(4 * byteSize);
            apiTableOutputStream = new ByteArrayOutputStream(4 * byteSize);
            apiMobileTableOutputStream = new ByteArrayOutputStream(4 * byteSize);
            requestTableOutputStream = new ByteArrayOutputStream(4 * byteSize);
            delayDataOutputStream = new DataOutputStream(delayBufferOutputStream);
            bufferDataOutputStream = new DataOutputStream(bufferOutputStream);
            apiTableDataOutputStream = new DataOutputStream(apiTableOutputStream);
            apiMobileTableDataOutputStream = new DataOutputStream(apiMobileTableOutputStream);
            requestTableDataOutputStream = new DataOutputStream(requestTableOutputStream);
            // Leading rows hold deltas between samples 1 to 4 and their predecessors, with the BUF
            // column fixed at 0.
            for (int i = 1; i < 5; ++i)
            {
                int deltaTime = (int) (sampleTimes[i] - sampleTimes[i - 1]);
                int bufSize = (int) (totalBytesSamples[i] - totalBytesSamples[i - 1]);
                int mobileSize = (int) (mobileBytesSamples[i] - mobileBytesSamples[i - 1]);
                delayDataOutputStream.writeShort(deltaTime);
                bufferDataOutputStream.writeInt(0);
                apiTableDataOutputStream.writeInt(bufSize);
                apiMobileTableDataOutputStream.writeInt(mobileSize);
                requestTableDataOutputStream.writeInt(requestTableColSize);
            }
            {
                for (int i = 0; i < bucketCount; ++i)
                {
                    Bucket bucket = buckets[i];
                    delayDataOutputStream.writeShort(bucket.durationMs);
                    bufferDataOutputStream.writeInt(bucket.bytes);
                    // Bucket i is paired with the counter delta at sample i+5; outside 1 to
                    // sampleCount-1 both counter columns get 0.
                    int bufSampleCount = i + buffSampleCountOffset;
                    int bufSize = 0;
                    int mobileSize = 0;
                    if (bufSampleCount > 0 && bufSampleCount < sampleCount)
                    {
                        bufSize = (int) (totalBytesSamples[bufSampleCount] - totalBytesSamples[bufSampleCount - 1]);
                        mobileSize = (int) (mobileBytesSamples[bufSampleCount] - mobileBytesSamples[bufSampleCount - 1]);
                    }
                    apiTableDataOutputStream.writeInt(bufSize);
                    apiMobileTableDataOutputStream.writeInt(mobileSize);
                    requestTableDataOutputStream.writeInt(requestTableColSize);
                }
            }
            // Each upload trailing row uses the deltas of the second-to-last or last sample when
            // that index lies past bucketCount; otherwise the row is zeros. Its API column always
            // holds -1 or -2 as a row marker.
            if (!download)
            {
                int sampleIndex = sampleCount - 2;
                if (sampleIndex > bucketCount && sampleIndex > 0)
                {
                    int deltaTime = (int) (sampleTimes[sampleIndex] - sampleTimes[sampleIndex - 1]);
                    int bufSize = (int) (totalBytesSamples[sampleIndex] - totalBytesSamples[sampleIndex - 1]);
                    int mobileSize = (int) (mobileBytesSamples[sampleIndex] - mobileBytesSamples[sampleIndex - 1]);
                    delayDataOutputStream.writeShort(deltaTime);
                    bufferDataOutputStream.writeInt(bufSize);
                    apiTableDataOutputStream.writeInt(-1);
                    apiMobileTableDataOutputStream.writeInt(mobileSize);
                    requestTableDataOutputStream.writeInt(requestTableColSize);
                }
                else
                {
                    delayDataOutputStream.writeShort(0);
                    bufferDataOutputStream.writeInt(0);
                    apiTableDataOutputStream.writeInt(-1);
                    apiMobileTableDataOutputStream.writeInt(-1);
                    requestTableDataOutputStream.writeInt(requestTableColSize);
                }
                sampleIndex = sampleCount - 1;
                if (sampleIndex > bucketCount && sampleIndex > 0)
                {
                    int deltaTime = (int) (sampleTimes[sampleIndex] - sampleTimes[sampleIndex - 1]);
                    int bufSize = (int) (totalBytesSamples[sampleIndex] - totalBytesSamples[sampleIndex - 1]);
                    int mobileSize = (int) (mobileBytesSamples[sampleIndex] - mobileBytesSamples[sampleIndex - 1]);
                    delayDataOutputStream.writeShort(deltaTime);
                    bufferDataOutputStream.writeInt(bufSize);
                    apiTableDataOutputStream.writeInt(-2);
                    apiMobileTableDataOutputStream.writeInt(mobileSize);
                    requestTableDataOutputStream.writeInt(requestTableColSize);
                }
                else
                {
                    delayDataOutputStream.writeShort(0);
                    bufferDataOutputStream.writeInt(0);
                    apiTableDataOutputStream.writeInt(-2);
                    apiMobileTableDataOutputStream.writeInt(-2);
                    requestTableDataOutputStream.writeInt(requestTableColSize);
                }
            }
            delayDataOutputStream.flush();
            bufferDataOutputStream.flush();
            apiTableDataOutputStream.flush();
            apiMobileTableDataOutputStream.flush();
            requestTableDataOutputStream.flush();
            // Row counts passed here match the 4 leading rows and the trailing rows written above.
            ReportTable table = new ReportTable(tableName, bucketCount, 4, trailingRows);
            table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(
                    delayBufferOutputStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(
                    bufferOutputStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("API", "bytes", "i32", Base64.encodeToString(
                    apiTableOutputStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(
                    requestTableOutputStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("APIMobile", "bytes", "i32", Base64.encodeToString(
                    apiMobileTableOutputStream.toByteArray(), Base64.NO_WRAP));
            table.appendTo(logOutput);
        }
        catch (Exception e)
        {
            Monitor.logError(e);
        }
        finally
        {
            DataCodec.closeQuietly(apiTableOutputStream);
            DataCodec.closeQuietly(bufferOutputStream);
            DataCodec.closeQuietly(requestTableOutputStream);
            DataCodec.closeQuietly(delayBufferOutputStream);
            DataCodec.closeQuietly(apiTableDataOutputStream);
            DataCodec.closeQuietly(apiMobileTableDataOutputStream);
            DataCodec.closeQuietly(bufferDataOutputStream);
            DataCodec.closeQuietly(requestTableDataOutputStream);
            DataCodec.closeQuietly(delayDataOutputStream);
        }
    }

    /**
     * Each task slot contributes its log tagged with its stream index under the key log.
     */
    private void collectLogs()
    {
        if (tasks != null && tasks.length > 0)
        {
            for (int i = 0; i < tasks.length; ++i)
            {
                JsonBuilder log = getTaskLog(tasks[i]);
                log.putInt("stream", i);
                connLogs.putObject("log", log);
            }
        }
    }

    public String getConnLogs()
    {
        return new JsonBuilder().putObject("connLogs", connLogs).toString();
    }

    /**
     * A null or other task fails both instanceof checks and yields an empty builder.
     */
    private JsonBuilder getTaskLog(CancellableTask task)
    {
        JsonBuilder log;
        if (task instanceof DownloadTask)
        {
            log = ((DownloadTask) task).getTrafficStats();
        }
        else if (task instanceof UploadTask)
        {
            log = ((UploadTask) task).getResult();
        }
        else
        {
            log = new JsonBuilder();
        }
        return log;
    }

    /**
     * Filled by updateLimits; each check uses >=, so a limit of 0 counts as reached as soon as it
     * is tested.
     */
    class LimitState
    {
        int               byteLimit     = 0;
        int               bytes         = 0;
        int               durationLimit = 0;
        int               elapsedMs     = 0;

        boolean isDurationReached()
        {
            return elapsedMs >= durationLimit;
        }

        boolean isDataReached()
        {
            return bytes >= byteLimit;
        }

        boolean isAnyLimitReached()
        {
            return isDurationReached() || isDataReached();
        }
    }

    /**
     * set recomputes the cached rate, which the comparator uses; 50000 bytes in 250 ms give
     * 50000*8/250 = 1600, and a zero duration gives 0.
     */
    private class Bucket
    {
        private int       durationMs;
        private int       bytes;
        private int       rate;

        void computeRate()
        {
            if (durationMs > 0)
            {
                double result = bytes;
                // 1 byte = 8 bits
                result *= 8;
                result /= durationMs;
                rate = (int) result;
            }
            else
            {
                rate = 0;
            }
        }

        void set(int durationMs, int bytes)
        {
            this.durationMs = durationMs;
            this.bytes = bytes;
            computeRate();
        }
    }

    /**
     * Offset between bucket index and counter-sample index in appendTables; getRateFromSamples
     * uses the same value as a literal.
     */
    private final static int           buffSampleCountOffset = 5;
    /**
     * Handler message codes: 10x values for download and 20x for upload; the running messages
     * carry an int array, the finished and error messages carry finalRate.
     */
    private final static int           MSG_TASK_DOWNLOAD_RUNNING = 101;
    private final static int           MSG_TASK_DOWNLOAD_FINISHED = 102;
    private final static int           MSG_TASK_DOWNLOAD_ERROR = 103;
    private final static int           MSG_TASK_UPLOAD_RUNNING = 201;
    private final static int           MSG_TASK_UPLOAD_FINISHED = 202;
    private final static int           MSG_TASK_UPLOAD_ERROR = 203;
    private String                     logTag;

    /**
     * Upload tasks cycle through these paths by thread index.
     */
    private final static String        testFilePaths[]  = {
            "/testfolder/ds3jhgs7_01.php", "/testfolder/ds3jhgs7_02.php",
            "/testfolder/ds3jhgs7_03.php", "/testfolder/ds3jhgs7_04.php" };

}
