package com.tm.speedtest.result;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

/**
 * Timestamps of the phases of one timed HTTP request, in the wall-clock time of
 * SystemStats.getCurrentTimeMillis(). A phase whose start or end was never set counts as 0 ms.
 */
public class TimingLog implements Reportable {

    private long requestStart;
    private long setupStart;
    private long setupEnd;
    private long dnsStart;
    private long dnsEnd;
    private long connectStart;
    private long connectEnd;
    private long sendStart;
    private long sendEnd;
    private long headerReadStart;
    private long headerReadEnd;
    private long statusParseStart;
    private long statusParseEnd;
    private long bodyReadStart;
    private long bodyReadEnd;
    private long closed;
    private long readStart;
    private long readTime;
    private int readCount;

    public void setRequestStart(long requestStart) {
        this.requestStart = requestStart;
    }

    public void setSetupStart(long setupStart) {
        this.setupStart = setupStart;
    }

    public void setSetupEnd(long setupEnd) {
        this.setupEnd = setupEnd;
    }

    public void setDnsStart(long dnsStart) {
        this.dnsStart = dnsStart;
    }

    public void setDnsEnd(long dnsEnd) {
        this.dnsEnd = dnsEnd;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public void setConnectEnd(long connectEnd) {
        this.connectEnd = connectEnd;
    }

    public void setSendStart(long sendStart) {
        this.sendStart = sendStart;
    }

    public void setSendEnd(long sendEnd) {
        this.sendEnd = sendEnd;
    }

    public void setHeaderReadStart(long headerReadStart) {
        this.headerReadStart = headerReadStart;
    }

    public void setHeaderReadEnd(long headerReadEnd) {
        this.headerReadEnd = headerReadEnd;
    }

    public void setStatusParseStart(long statusParseStart) {
        this.statusParseStart = statusParseStart;
    }

    public void setStatusParseEnd(long statusParseEnd) {
        this.statusParseEnd = statusParseEnd;
    }

    public void setBodyReadStart(long bodyReadStart) {
        this.bodyReadStart = bodyReadStart;
    }

    public void setBodyReadEnd(long bodyReadEnd) {
        this.bodyReadEnd = bodyReadEnd;
    }

    public void setClosed(long closed) {
        this.closed = closed;
    }

    /**
     * Marks the start of one socket read; the matching setReadEnd adds its span to the read time.
     */
    public void setReadStart(long readStart) {
        this.readStart = readStart;
    }

    public void setReadEnd(long readEnd) {
        readTime += span(readStart, readEnd);
        readCount++;
    }

    /**
     * Connection setup: name lookup and connect of the address that answered.
     */
    public int getSetupTime() {
        return (int) span(setupStart, setupEnd);
    }

    /**
     * From the start of sending the request until its response headers are read.
     */
    public int getResponseTime() {
        return (int) span(sendStart, headerReadEnd);
    }

    private static long span(long start, long end) {
        return (start > 0 && end >= start) ? end - start : 0L;
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        builder.putLong("dns", span(dnsStart, dnsEnd))
                .putLong("con", span(connectStart, connectEnd))
                .putLong("setup", getSetupTime())
                .putLong("snd", span(sendStart, sendEnd))
                .putLong("hdr", span(headerReadStart, headerReadEnd))
                .putLong("sts", span(statusParseStart, statusParseEnd))
                .putLong("bdy", span(bodyReadStart, bodyReadEnd))
                .putLong("rsp", getResponseTime())
                .putLong("rd", readTime)
                .putInt("rc", readCount)
                .putLong("tot", span(requestStart, closed));
    }
}
