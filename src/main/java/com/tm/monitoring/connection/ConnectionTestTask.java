/*
 * Performs one timed HTTP or HTTPS request to the given URL, records the stage that failed, and
 * hands the result back to ConnectionSetupMonitor. The while loop runs at most once: each stage
 * either breaks with an error code or the success path clears mWorking. If cancel runs before the
 * loop starts, the loop is skipped and a bare result with error code 0 is still sent. The callback
 * goes through the event scheduler 3 seconds after the request ends.
 */
package com.tm.monitoring.connection;

import com.tm.async.Schedulers;
import com.tm.net.probe.TimedHttpClient;
import com.tm.net.probe.TimedHttpsClient;
import com.tm.netperf.task.CancellableTask;
import com.tm.speedtest.result.SpeedtestResult;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ConnectionTestTask extends CancellableTask {

    /**
     * The codes mark the failing stage: 501 URL parsing, 502 connect, 503 execute, 504 readBody.
     */
    private static final int ERROR_HTTP_MALFORMEDURLEXCEPTION = 501;

    private static final int ERROR_HTTP_ERROR = 502;

    private static final int ERROR_HTTP_WRITE_ERROR = 503;

    private static final int ERROR_HTTP_READ_ERROR = 504;

    private boolean mWorking = true;

    private String mUrlString;

    private final ConnectionSetupMonitor mListener;

    private long mStartTime;

    ConnectionTestTask(ConnectionSetupMonitor listener, String url, long startTime) {
        mListener = listener;
        mUrlString = url;
        mStartTime = startTime;
    }

    @Override
    public void run() {

        SpeedtestResult result;

        int status = 0;
        int errorCode = 0;
        String errorMessage = "";

        URL url;
        TimedHttpClient client = null;
        //connect to server
        while (mWorking) {

            // create url
            try {
                url = new URL(mUrlString);
            } catch (Exception ioe) {
                status = 0;
                errorMessage = ioe.getMessage();

                errorCode = ERROR_HTTP_MALFORMEDURLEXCEPTION;
                break;
            }

            // connect
            //noinspection resource
            client = createConnection(url);
            try {
                client.connect();
            } catch (Exception e1) {
                status = 0;
                errorMessage = e1.getMessage();

                errorCode = ERROR_HTTP_ERROR;
                break;
            }

            // write
            try {
                client.execute();
            } catch (Exception e1) {
                status = 0;
                errorMessage = e1.getMessage();

                errorCode = ERROR_HTTP_WRITE_ERROR;
                break;
            }

            // read
            try {
                client.readBody();
            } catch (Exception e) {
                status = 0;
                errorMessage = e.getMessage();

                errorCode = ERROR_HTTP_READ_ERROR;
                break;
            }

            // The HTTP status is kept only when all three stages succeed; every failure leaves it
            // at 0.
            status = client.getStatusCode();
            mWorking = false;

        }

        // The client is closed before its result is built. Without a client, a bare result carries
        // only the error fields.
        if (client != null) {
            client.close();
            result = client.buildResult(errorCode, errorMessage);
        } else {

            result = new SpeedtestResult();
            result.setErrorCode(errorCode);
            result.setErrorMessage(errorMessage);
        }

        result.setStatusCode(status);

        scheduleCallback(mStartTime, result);

    }

    private TimedHttpClient createConnection(URL url) {

        // Lowercasing lets "HTTPS" match. Any other scheme gets the plain HTTP client.
        final String protocol = url.getProtocol().toLowerCase();

        if (protocol.equals("https"))
            return new TimedHttpsClient(url);
        else {
            return new TimedHttpClient(url);
        }
    }


    private void scheduleCallback(final long startTime, final SpeedtestResult result) {

        Schedulers.getEventScheduler().schedule(() -> notifyOwner(startTime, result),
            3, TimeUnit.SECONDS);
    }


    private void notifyOwner(final long startTime, final SpeedtestResult result) {
        if (mListener != null)
            mListener.sendResult(startTime, result);
    }

    @Override
    public void cancel() {
        // Only stops the loop before it begins; a request already in progress is not interrupted.
        mWorking = false;
    }
}
