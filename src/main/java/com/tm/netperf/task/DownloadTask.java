/*
 * Downloads one URL with HTTP GET on the thread that calls run. Each read is timed into a shared
 * sample buffer, while a ThroughputCollector records received-byte snapshots at fixed stages. run
 * moves through URL parsing, connecting, opening the stream and reading; a stage that throws
 * stores a code (501, 502, 503 or 505), adds an ErrorEvent to the shared list through fail, and
 * stops. cancel can be called by run itself or from another thread; it clears the running flag and
 * releases the stream and connection. getTrafficStats returns what the header collector gathered
 * when the connection was made.
 */
package com.tm.netperf.task;

import android.net.TrafficStats;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.net.probe.HttpHeaderCollector;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Download task
 */
public class DownloadTask extends CancellableTask {

    /**
     * Cleared by cancel and checked by both loops in run. If cancel comes before run starts,
     * nothing is fetched and recordError is still called with code 0.
     */
    private boolean running = true;

    private final ThroughputCollector monitor;
    private final ThroughputCollector.SampleBuffer byteCounter;
    private final List<ErrorEvent> events;
    private final String url;

    private InputStream stream = null;
    private HttpURLConnection connection = null;
    private final HttpHeaderCollector requestHelper = new HttpHeaderCollector();

    /**
     * events may be null, in which case fail only cancels.
     */
    DownloadTask(ThroughputCollector monitor, ThroughputCollector.SampleBuffer byteCounter, String url,
            List<ErrorEvent> events) {
        this.monitor = monitor;
        this.byteCounter = byteCounter;
        this.url = url;
        this.events = events;
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {

        final Thread currentThread = Thread.currentThread();
        final byte[] buffer = new byte[131072];

        String logMessage = "";
        int errorCode = 0;

        // The body runs at most once: every branch ends in break, so the loop acts as a block that
        // can be left early.
        while (!currentThread.isInterrupted() && running) {

            // Stage indexes 0 to 4 mark, in order: before URL parsing, after it, after the
            // connection object is set up, and before and after opening the input stream. Each
            // snapshot pairs elapsed realtime with the total and mobile received bytes from
            // TrafficStats.
            monitor.recordSampleAt(0,
                    SystemStats.getElapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());

            URL url;
            try {
                url = new URL(DownloadTask.this.url);

                monitor.recordSampleAt(1,
                        SystemStats.getElapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());
            } catch (Exception e) {

                errorCode = 501;
                logMessage = e.getMessage();

                Monitor.logError(e);

                fail(ErrorEvent.ofException(501, e));

                break;
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                monitor.recordSampleAt(2,
                        SystemStats.getElapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());

                connection.connect();

                requestHelper.collectFromConnection(url, connection);

            } catch (Exception e) {
                errorCode = 502;
                logMessage = e.getMessage();

                Monitor.logError(e);

                fail(ErrorEvent.ofException(502, e));

                break;
            }

            try {
                monitor.recordSampleAt(3,
                        SystemStats.getElapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());
                stream = connection.getInputStream();
                monitor.recordSampleAt(4,
                        SystemStats.getElapsedRealtime(), TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());
            } catch (Exception e) {

                errorCode = 503;
                logMessage = e.getMessage();
                Monitor.logError(e);

                fail(ErrorEvent.ofException(503, e));
                break;
            }

            try {
                int len;
                // Each sample holds the time before and after one read plus its length, so the
                // first read, which includes waiting for the first bytes, is recorded too. The
                // read that returns -1 at end of stream is also passed on as a sample.
                long time = SystemStats.getElapsedRealtime();
                len = stream.read(buffer);
                byteCounter.addSample(time, SystemStats.getElapsedRealtime(), len);

                while (len > 0 && !currentThread.isInterrupted() && running) {

                    time = SystemStats.getElapsedRealtime();

                    len = stream.read(buffer);
                    byteCounter.addSample(time, SystemStats.getElapsedRealtime(), len);

                    // Stops reading once the collector reports its limit; cancel below then closes
                    // the stream.
                    if (monitor.isLimitReached()) {
                        break;
                    }
                }

                // Reached on end of stream, limit, interruption or cancel; it closes the stream
                // and disconnects.
                cancel();

            } catch (Exception e) {

                errorCode = 505;
                logMessage = e.getMessage();

                fail(ErrorEvent.ofException(505, e));
                break;
            }

            break;
        }

        // Called on each exit from run. On success the code is 0 and the message empty; for
        // example, a failed connect leaves 502 and the exception's message.
        monitor.recordError(errorCode, logMessage);
    }

    @Override
    public void cancel() {
        // Set first so run's read loop stops at its next check.
        this.running = false;

        Logger.logDebug("RO.DLMultiTask", "Interrupt()");
        DataCodec.closeQuietly(stream);
        if (connection != null) {
            Logger.logDebug("RO.DLMultiTask", "Disconnect HttpURLConnection.");
            try {
                connection.disconnect();
                // Cleared only after a successful disconnect, so a later cancel call skips the
                // disconnect.
                connection = null;
            } catch (Exception ex) {
                Logger.logWarning("RO.DLMultiTask", "Could not disconnect.");
            }
        }
        Logger.logDebug("RO.DLMultiTask", "Interrupt done.");
    }

    JsonBuilder getTrafficStats() {
        return requestHelper.toResult();
    }

    /**
     * Adds the event to the shared list when both are non-null, then cancels, so the break that
     * follows in run finds the resources already released.
     */
    public void fail(ErrorEvent event) {
        if (events != null && event != null) {
            events.add(event);
        }

        cancel();
    }
}
