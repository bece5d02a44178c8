/*
 * Runs one streamed HTTP upload of pseudo-random data and times it. run() parses the URL, opens a
 * chunked-streaming connection and writes 1 KB slices until the thread is interrupted, cancel()
 * clears the running flag, or the collector reports its limit. Each write's start, end and size go
 * to the sample buffer, while snapshots of total and mobile transmit counters mark each phase on
 * the collector. A failure in any phase stores an ErrorEvent with its code, and addError() then
 * calls cancel(), which closes the streams and disconnects and may also be called from another
 * thread. After a finished upload the response is drained, its headers are kept for getResult()
 * and the final error code is reported.
 */
package com.tm.netperf.task;

import android.net.TrafficStats;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.net.probe.HttpHeaderCollector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

/**
 * Upload task
 */
public final class UploadTask extends CancellableTask {

    /**
     * Receives the phase snapshots (indices 0 to 4, plus two unindexed ones around the response
     * drain), answers the limit check after each write, and gets the final error code.
     */
    private final ThroughputCollector listener;
    private final ThroughputCollector.SampleBuffer callback;
    private final String url;
    /**
     * Cleared only by cancel(); both loops test it before each step, so a cancel from another
     * thread stops the upload at the next check.
     */
    private boolean running = true;
    /**
     * Shared with cancel(), which closes both streams and disconnects the connection.
     */
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    /**
     * Keeps the response headers of the finished connection; getResult() turns them into JSON.
     */
    private final HttpHeaderCollector recorder = new HttpHeaderCollector();
    /**
     * May be null, in which case addError only cancels.
     */
    private final List<ErrorEvent> errors;

    /**
     * Upload task
     *
     * @param listener is the status listener
     * @param callback receives the timing of every written chunk
     * @param url is the upload url
     * @param errors collects the errors of the test
     */
    UploadTask(final ThroughputCollector listener, final ThroughputCollector.SampleBuffer callback, final String url, final List<ErrorEvent> errors) {

        this.listener = listener;
        this.callback = callback;
        this.url = url;
        this.errors = errors;
    }

    @Override
    public void run() {

        Logger.logDebug("RO.ULMultiTask", "run()");

        // Stay "" and 0 when no phase fails, and are reported that way at the end.
        String errstr = "";
        int errid = 0;

        int offset = 0;
        int chunkSize = 1024;
        long startsent;
        long endsent;
        final Thread thread = Thread.currentThread();
        // 614400 bytes of pseudo-random data, seeded from the current time, are reused in 1
        // KB slices for every write.
        final byte[] buffer = new byte[614400];
        Random random = new Random(SystemStats.getCurrentTimeMillis());
        random.nextBytes(buffer);

        // The body runs at most once: every path ends in a break, either after an error or after
        // the response is read.
        while (true) {

            if (thread.isInterrupted() || !running) {

                break;
            }

            // Index 0 is stamped before the URL is parsed and indices 1 to 4 after each later
            // phase, so each phase is bracketed by elapsed time and transmit byte counters.
            listener.recordSampleAt(0, SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());

            URL urlObj;

            try {

                Logger.logDebug("RO.ULMultiTask", "URL=" + url);
                urlObj = new URL(url);
                listener.recordSampleAt(1, SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e) {

                // The codes name the failing phase: 501 URL parsing, 502 opening or connecting,
                // 504 getting the output stream, 505 writing.
                errid = 501;
                errstr = e.getMessage();
                addError(ErrorEvent.ofException(errid, e));
                Monitor.logError(e);
                break;
            }

            try {

                connection = (HttpURLConnection) urlObj.openConnection();
                connection.setDoOutput(true);

                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a known length instead of being buffered in memory.
                connection.setChunkedStreamingMode(0);
                listener.recordSampleAt(2, SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());

                connection.connect();
                listener.recordSampleAt(3, SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            } catch (Exception e) {

                errid = 502;
                errstr = e.getMessage();
                addError(ErrorEvent.ofException(errid, e));
                Monitor.logError(e);
                break;
            }

            try {

                outputStream = connection.getOutputStream();
                listener.recordSampleAt(4, SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
            }
            catch (Exception e) {

                errid = 504;
                errstr = e.getMessage();
                addError(ErrorEvent.ofException(errid, e));
                Monitor.logError(e);
                break;
            }

            try {

                //send 1st chunk
                startsent = SystemStats.getElapsedRealtime();
                // The first slice always comes from offset 0; the loop then continues from 1024.
                outputStream.write(buffer, 0, 1024);
                endsent = SystemStats.getElapsedRealtime();
                callback.addSample(startsent, endsent, 1024);
                offset = chunkSize;

                while(true){

                    // Stop if requested to
                    if (thread.isInterrupted() || !running) {

                        break;
                    }

                    startsent = SystemStats.getElapsedRealtime();

                    // The stream is read under the task lock, the same lock cancel() takes, but the
                    // write runs outside it, so cancel() can close the stream during a write.
                    final OutputStream out;
                    synchronized (this) {

                        out = outputStream;
                    }
                    out.write(buffer, offset, 1024);

                    endsent = SystemStats.getElapsedRealtime();
                    callback.addSample(startsent, endsent, 1024);

                    offset = offset + chunkSize;

                    // Wrap around to the start of the random buffer
                    if((offset + chunkSize) >= buffer.length){

                        offset = 0;
                    }

                    // Checked after each write, so the last slice is sent and sampled before the
                    // limit stops the loop.
                    if(listener.isLimitReached()){

                        break;
                    }
                }

            } catch (Exception e) {

                errid = 505;
                errstr = e.getMessage();
                addError(ErrorEvent.ofException(errid, e));
                Monitor.logError(e);
                break;
            }

            try {

                // Read the upload response
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    inputStream = connection.getErrorStream();
                } else {

                    inputStream = connection.getInputStream();
                }

                byte[] readbuffer = new byte[10];
                // The body is discarded in 10-byte reads; the snapshots just before and after
                // bracket the drain.
                listener.recordSample(SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());

                while (inputStream != null && inputStream.read(readbuffer) > 0) ;

                listener.recordSample(SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());

            } catch (Exception e) {

                // Failures while reading the response are only logged; they add no ErrorEvent and
                // leave the error code unchanged.
                Monitor.logError(e);
            }

            // Headers are collected before cancel(), because cancel() disconnects the connection
            // and sets it to null.
            recorder.collectFromConnection(urlObj, connection);
            cancel();
            break;
        }

        // Reached on every exit from the loop, including interruption or cancellation before any
        // failure, where the values are still 0 and "".
        listener.recordError(errid, errstr);
    }


    @Override
    public synchronized void cancel() {

        this.running = false;
        Logger.logDebug("RO.ULMultiTask", "Interrupt()");

        DataCodec.closeQuietly(inputStream);
        DataCodec.closeQuietly(outputStream);

        if (connection != null) {

            Logger.logDebug("RO.ULMultiTask", "Disconnect HttpURLConnection.");

            try {

                connection.disconnect();

                // Set to null only when disconnect returns normally; after an exception the
                // reference remains.
                connection = null;

            } catch (Exception e) {

                Logger.logWarning("RO.ULMultiTask", "Could not disconnect.");
            }
        }

        Logger.logDebug("RO.ULMultiTask", "Interrupt done.");
    }


    JsonBuilder getResult() {

        return recorder.toResult();
    }

    /**
     * Adds the event only when both the list and the event are non-null, but cancels in every
     * case, so the first failure ends the upload.
     */
    public void addError(ErrorEvent e) {

        if (errors != null && e != null) {

            errors.add(e);
        }

        // immediately stop test on first error
        cancel();
    }
}
