package com.tm.speedtest.result;

import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.net.probe.HttpHeaderCollector;
import com.tm.net.probe.ResponseBody;

import java.net.InetAddress;

/**
 * Outcome of one timed HTTP request: the server reached, the response figures, the error of the
 * step that failed (0 and "" when none did) and the timing of the request phases. A result made
 * without a request carries only its error.
 */
public class SpeedtestResult {

    private String serverName = "";
    private int port;
    private byte[] serverAddress = new byte[0];
    private int addressCount;
    private int connectedIndex;
    private int statusCode;
    private int contentLength;
    /**
     * An offset within the bytes read, so bytes minus headerLength is the body part read; e.g.
     * 1200 bytes read with headers ending at 200 leave 1000.
     */
    private int headerLength;
    private int bytes;
    private int errorCode;
    private String errorMessage = "";
    private ResponseBody body;
    private HttpHeaderCollector headerCollector;
    private TimingLog timingLog;
    /**
     * Final and set once in the constructor, so it gives the network at the start of the request,
     * not when the report is built.
     */
    private final int ratType;

    /**
     * The radio access type is taken when the result is made, that is when the request starts.
     */
    public SpeedtestResult() {
        // Stays -1 when the network type cannot be read, so the result is still made and reports
        // rat -1.
        int type = -1;
        try {
            type = NetworkUtil.getCurrentNetworkType().getCode();
        } catch (Exception e) {
            Monitor.logError(e);
        }
        ratType = type;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the address that answered as text, or "" when none did.
     */
    public String getServerAddress() {
        // Null and empty both mean that no address answered; they give "" without calling
        // getByAddress.
        if (serverAddress == null || serverAddress.length == 0) {
            return "";
        }
        // getByAddress accepts only 4- or 16-byte arrays and throws on other lengths; those also
        // give "".
        try {
            return InetAddress.getByAddress(serverAddress).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public void setServerAddress(byte[] serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setAddressCount(int addressCount) {
        this.addressCount = addressCount;
    }

    public void setConnectedIndex(int connectedIndex) {
        this.connectedIndex = connectedIndex;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * @return the offset of the end of the response headers in the bytes read.
     */
    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    /**
     * @return all bytes read, headers included.
     */
    public int getBytes() {
        return bytes;
    }

    public void setBytes(int bytes) {
        this.bytes = bytes;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setBody(ResponseBody body) {
        this.body = body;
    }

    public void setHeaderCollector(HttpHeaderCollector headerCollector) {
        this.headerCollector = headerCollector;
    }

    public void setTimingLog(TimingLog timingLog) {
        this.timingLog = timingLog;
    }

    public int getRatType() {
        return ratType;
    }

    /**
     * @return the connection setup time in ms, 0 without a request.
     */
    public int getDuration() {
        return timingLog != null ? timingLog.getSetupTime() : 0;
    }

    /**
     * @return the time in ms from sending the request to having read the response headers, 0
     * without a request.
     */
    public int getRtt() {
        return timingLog != null ? timingLog.getResponseTime() : 0;
    }

    /**
     * @return the result as report text: server, response figures, error, phase timing and the
     * collected CDN headers.
     */
    public String getId() {
        // Every key up to msg is always written, figures as 0 and strings as "" when unset; only
        // tl and cdn are left out without a timing log or header collector.
        JsonBuilder json = new JsonBuilder();
        // hc counts the headers of the response body, 0 without a body.
        json.putString("host", serverName)
                .putInt("port", port)
                .putString("ip", getServerAddress())
                .putInt("adr", addressCount)
                .putInt("idx", connectedIndex)
                .putInt("rat", ratType)
                .putInt("sc", statusCode)
                .putInt("cl", contentLength)
                .putInt("hl", headerLength)
                .putInt("br", bytes)
                .putInt("hc", body != null ? body.getHeaders().size() : 0)
                .putInt("err", errorCode)
                .putString("msg", errorMessage);
        if (timingLog != null) {
            json.putWritable("tl", timingLog);
        }
        if (headerCollector != null) {
            json.putObject("cdn", headerCollector.toResult());
        }
        return json.toString();
    }
}
