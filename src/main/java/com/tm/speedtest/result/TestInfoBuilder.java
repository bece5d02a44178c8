/*
 * Fluent holder for a test's summary values: provider and network names, download and upload speed
 * figures, signal strength, cell id and an access technology value. Each setter stores its
 * argument and returns this so calls can chain in one expression; the getters read the values
 * back.
 */
package com.tm.speedtest.result;

import com.tm.netperf.task.PingTask;

public class TestInfoBuilder {

    private String ispName;
    private String networkType;

    /**
     * Numeric fields read 0 and string fields read null until their setter runs.
     */
    private double minDownload;
    private double maxDownload;
    private double avgDownload;
    private double avgUpload;
    private int signalStrength;
    private String cellId;

    /**
     * Typed as PingTask.PingTarget; setAccessTech is the only member that touches it.
     */
    private PingTask.PingTarget accessTech;

    public String getIspName() {
        return ispName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public double getMinDownload() {
        return minDownload;
    }

    public double getMaxDownload() {
        return maxDownload;
    }

    public double getAvgDownload() {
        return avgDownload;
    }

    public double getAvgUpload() {
        return avgUpload;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getCellId() {
        return cellId;
    }

    /**
     * Returns the same instance, like every setter here, so a chain of calls mutates one object.
     */
    public TestInfoBuilder setAccessTech(PingTask.PingTarget accessTech) {
        this.accessTech = accessTech;
        return this;
    }

    public TestInfoBuilder setIspName(String ispName) {
        this.ispName = ispName;
        return this;
    }

    public TestInfoBuilder setNetworkType(String networkType) {
        this.networkType = networkType;
        return this;
    }

    public TestInfoBuilder setMinDownload(double minDownload) {
        this.minDownload = minDownload;
        return this;
    }

    public TestInfoBuilder setMaxDownload(double maxDownload) {
        this.maxDownload = maxDownload;
        return this;
    }

    public TestInfoBuilder setAvgDownload(double avgDownload) {
        this.avgDownload = avgDownload;
        return this;
    }

    public TestInfoBuilder setAvgUpload(double avgUpload) {
        this.avgUpload = avgUpload;
        return this;
    }

    public TestInfoBuilder setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
        return this;
    }

    public TestInfoBuilder setCellId(String cellId) {
        this.cellId = cellId;
        return this;
    }
}
