package com.tm.diagnostics;

import com.tm.consent.DataCodec;
import com.tm.monitoring.Monitor;
import com.tm.config.NetPerformConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to execute a GET or POST request to a URL.
 */
public class HttpUtil {

    static final List<ReportListener>   listeners           = new ArrayList<ReportListener>();

    private static HttpURLConnection openConnection(URL url) throws IOException {
        if (url == null) {
            return null;
        }

        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Executes a POST request and returns the response as bytes.
     *
     * @param url
     *            the target URL.
     * @param data
     *            the form data to send.
     * @param timeout
     *            the connection timeout.
     * @return the data response
     * @throws IOException
     */
    public static byte[] postRequest(String url, String data, int timeout) throws IOException {
        HttpURLConnection con = openConnection(new URL(url));
        if (con == null) {
            return null;
        }
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(data.length()));
            if (timeout > 0) {
                con.setConnectTimeout(timeout);
            }

            // Send post request
            con.connect();
            os = con.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            is = con.getInputStream();
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = is.read(buffer);
            while (len > -1) {
                bos.write(buffer, 0, len);
                len = is.read(buffer);
            }
            return bos.toByteArray();
        } finally {
            con.disconnect();
            DataCodec.closeQuietly(is);
            DataCodec.closeQuietly(bos);
        }
    }

    public static byte[] getRequest(String url, String data, int timeout) throws IOException {
        HttpURLConnection con = openConnection(new URL(url + data));
        if (con == null) {
            return null;
        }
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            con.setDoInput(true);
            con.setRequestMethod("GET");
            if (timeout > 0) {
                con.setConnectTimeout(timeout);
            }

            // Send request
            con.connect();
            is = con.getInputStream();
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = is.read(buffer);
            while (len > -1) {
                bos.write(buffer, 0, len);
                len = is.read(buffer);
            }
            return bos.toByteArray();
        } finally {
            con.disconnect();
            DataCodec.closeQuietly(is);
            DataCodec.closeQuietly(bos);
        }
    }

    /**
     * Build the report upload URL from the received configuration.
     *
     * @param destination
     *            indicator for the target store service.
     * @return the upload URL or an empty string if no valid configuration is
     *         available.
     */
    static String buildUrl(UploadConfig.Destination destination) {
        String url = "";
        NetPerformConfig configuration = Monitor.getConfiguration();
        if (configuration != null) {
            String storeServiceUrl = configuration.getStoreServiceUrl();
            switch (destination) {
                case TAG_SERVICE:
                    url = configuration.getFmtUrl() + storeServiceUrl;
                    break;
                default:
                    url = configuration.getLz01() + storeServiceUrl;
                    break;
            }
        }
        return url;
    }

    /**
     * Sends the report data asynchronously to the configured server.
     *
     * @param uploadConfig
     *            the upload to send
     */
    public static void sendAsync(UploadConfig uploadConfig) {
        try {
            new Thread(new UploadTask(uploadConfig)).start();
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public static void addListener(ReportListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(ReportListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
