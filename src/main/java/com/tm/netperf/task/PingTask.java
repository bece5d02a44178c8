/*
 * Runs the system ping command for one host, collects its standard output and posts a parsed
 * result to the handler. run starts the process, posts 302, waits for the process to exit, then
 * reads all of its output. Failures store a code and message, which go to the parser along with
 * whatever output was read. cancel may come from another thread: it clears the flag, closes the
 * streams and destroys the process, which ends the wait in run. Message 304 carries the result on
 * each caught exit from run.
 */
package com.tm.netperf.task;

import android.os.Handler;

import com.tm.consent.DataCodec;
import com.tm.speedtest.SpeedTestSettings;
import com.tm.net.probe.PingParser;
import com.tm.speedtest.result.TestInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Task to ping a host.
 */
@SuppressWarnings("UnusedAssignment")
public final class PingTask extends CancellableTask {

    private boolean running = true;
    private final Handler handler;
    private final String host;

    private Process process = null;
    private InputStream output = null;
    private ByteArrayOutputStream buffer = null;
    /**
     * Replaced in the constructor by the ping parameters from the settings.
     */
    private String pingOptions = "-c 5";

    private PingTarget target;

    /**
     * Constructor.
     */
    public PingTask(Handler handler, String host, PingTarget target, SpeedTestSettings settings) {
        this.handler = handler;
        this.host = host;
        this.target = target;
        this.pingOptions = settings.getPingIcmpParams();
    }

    @Override
    public void run() {

        final byte []buffer = new byte[1024];
        final Thread currentThread = Thread.currentThread();
        int errorCode = 0;
        String errorMessage = "";


        // The labelled loop runs at most once; each path breaks out of it.
        PING_LOOP: while (!currentThread.isInterrupted() && running) {

            final Runtime rt = Runtime.getRuntime();
            String pingCommand[] = {
                    "ping", this.pingOptions, this.host
            };

            try {

                // Each array element becomes one argument of the process, with the options string
                // as the middle one.
                this.process = rt.exec(pingCommand);
                if (this.process != null) {

                    handler.sendEmptyMessage(302);

                    // Output is read only after the process has exited.
                    this.process.waitFor();
                } else {
                    errorCode = 503;
                    errorMessage = "Ping failed";
                    this.running = false;

                    break PING_LOOP;
                }
            } catch (Exception e) {
                // Covers exec throwing and the wait being interrupted.
                errorCode = 506;
                errorMessage = e.getMessage();
                this.running = false;

                break PING_LOOP;
            }

            try {
                this.output = process.getInputStream();
            } catch (Exception e) {
                errorCode = 503;
                errorMessage = e.getMessage();
                this.running = false;

                break PING_LOOP;
            }

            int bytes = 0;

            this.buffer = new ByteArrayOutputStream();
            // Reads until end of stream and copies only positive counts. A read error ends the
            // loop but keeps what was already collected.
            while (bytes > -1) {

                try {
                    bytes = this.output.read(buffer);
                } catch (Exception ex) {
                    errorCode = 503;
                    errorMessage = ex.getMessage();
                    this.running = false;

                    break;
                }

                if (bytes > 0) {
                    this.buffer.write(buffer, 0, bytes);
                }
            }

            break;
        }


        // Null when the process never started; the parser then gets no output, only the error code
        // and message.
        final String bufferString = this.buffer != null ? this.buffer.toString() : null;
        @SuppressWarnings("UnnecessaryLocalVariable")
        TestInfoBuilder result = PingParser.parsePing(bufferString, this.host, errorCode, errorMessage);
        if(result != null) {
            // Tags the parsed result with whether the URL or the gateway was pinged; a null result
            // is still posted.
            result.setAccessTech(target);
        }
        handler.obtainMessage(304, result).sendToTarget();
    }

    @Override
    public void cancel() {
        this.running = false;

        DataCodec.closeQuietly(this.output);
        DataCodec.closeQuietly(this.buffer);

        if(this.process != null) {
            process.destroy();
        }
    }

    public enum PingTarget {
        ICMP_URL, ICMP_GATEWAY
    }

}
