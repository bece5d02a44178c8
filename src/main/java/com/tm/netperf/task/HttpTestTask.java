/*
 * Repeats a timed HTTP or HTTPS request to one URL up to count times, passing each SpeedtestResult
 * to the listener and posting progress to the handler. Message 310 is sent from the constructor,
 * 311 after each successful loop and 312 once run ends. A failing stage reports one error result
 * and ends the loop. cancel only clears a flag that is checked before each loop, so a request
 * already in progress completes.
 */
package com.tm.netperf.task;

import android.os.Handler;

import com.tm.speedtest.probe.ResultListener;
import com.tm.net.probe.TimedHttpClient;
import com.tm.net.probe.TimedHttpsClient;
import com.tm.speedtest.result.SpeedtestResult;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Task to test the HTTP connection.
 */
public final class HttpTestTask extends CancellableTask {

    private boolean running = true;
    private final int count;
    private final Handler handler;
    private ResultListener listener;
    private final String url;
    /**
     * Running sum of bytes over successful loops, used for the average in reportProgress.
     */
    private int totalBytes = 0;

    /**
     * Constructor.
     *
     * @param handler  Handler to send the result
     * @param url      Server URL
     * @param listener Result listener
     * @param count    Number of test loops
     */
    public HttpTestTask(Handler handler, ResultListener listener, String url, int count) {
        this.handler = handler;
        this.url = url;
        this.count = count;
        this.listener = listener;

        // Sent on the thread that constructs the task, before run starts.
        handler.sendEmptyMessage(310);
    }

    @Override
    public void run() {
        // With count zero or less no request is made, but 312 is still posted.
        for (int i = 0; running && i < count; i++) {
            URL parsedUrl;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                // A malformed URL has no client to build a result from, so a bare SpeedtestResult
                // carries the error.
                sendError(listener, 501, e.getMessage());
                break;
            }

            // The client is chosen by scheme, ignoring case; both clients get 2000 as their second
            // argument.
            TimedHttpClient testClient = createTest(parsedUrl);
            try {
                testClient.connect();
            } catch (Exception e) {
                // The stage codes are 502 for connect, 503 for execute and 504 for reading the
                // body. Each failure closes the client before building its result.
                failTest(listener, testClient, 502, e.getMessage());
                break;
            }

            try {
                testClient.execute();
            } catch (Exception e) {
                failTest(listener, testClient, 503, e.getMessage());
                break;
            }

            try {
                testClient.readBody();
            } catch (Exception e) {
                failTest(listener, testClient, 504, e.getMessage());
                break;
            }

            testClient.close();
            SpeedtestResult result = testClient.getResult();
            listener.onResult(result);
            reportProgress(result, i);
        }

        // Posted whether the loop finished, failed or was cancelled.
        handler.obtainMessage(312).sendToTarget();
    }

    private TimedHttpClient createTest(URL parsedUrl) {
        return parsedUrl.getProtocol().toLowerCase().equals("https")
                ? new TimedHttpsClient(parsedUrl, 2000)
                : new TimedHttpClient(parsedUrl, 2000);
    }

    private void sendError(ResultListener listener, int code, String errorMsg) {
        SpeedtestResult result = new SpeedtestResult();
        result.setErrorCode(code);
        result.setErrorMessage(errorMsg);
        listener.onResult(result);
    }

    private void failTest(ResultListener listener, TimedHttpClient testClient, int code, String message) {
        testClient.close();
        listener.onResult(testClient.buildResult(code, message));
    }

    private void reportProgress(SpeedtestResult result, int i) {
        // Example: byte counts of 1000, 1500 and 2000 give, after the third loop, progress 3, a
        // total of 4500 and an average of 1500.
        final int progress = i + 1;
        totalBytes = totalBytes + result.getBytes();

        final int avgProgress = totalBytes / progress;
        // The first value is progress*100/5 in integer arithmetic, so it rises by 20 per completed
        // loop, for example 60 after the third. The array is sent as the object of message 311.
        int[] average =
                {
                        Math.round((progress * 100) / 5), result.getBytes(), avgProgress
                };
        handler.obtainMessage(311, average).sendToTarget();
    }

    @Override
    public void cancel() {
        running = false;
    }
}
