/*
 * Represents a data-volume tariff record. It marks itself as DATA, type code 1, and adds optional
 * byte counts, maximum bit rates and a throttled flag to the payload. Each field stays null until
 * its setter is called, and null fields are left out of the payload, so only values the caller
 * supplied are sent.
 */
package com.ixvoza.netperform.tariff;

/**
 * Contains currently available balance information for data.
 */
public class TariffInfoData extends TariffInfo {
    private Long totalBytes = null;
    private Long usedBytes = null;

    private Long maximumBitRateDownload = null;
    private Long maximumBitRateUpload = null;

    private Boolean throttled = null;

    public TariffInfoData(ContractType contractType, ContractRegion contractRegion) {
        super(contractType, contractRegion);
        tariffType = TariffType.DATA;
    }

    public TariffInfoData setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;

        return this;
    }

    public TariffInfoData setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;

        return this;
    }

    public TariffInfoData setMaximumBitRateDownload(long maximumBitRate) {
        this.maximumBitRateDownload = maximumBitRate;

        return this;
    }

    public TariffInfoData setMaximumBitRateUpload(long maximumBitRate) {
        this.maximumBitRateUpload = maximumBitRate;

        return this;
    }

    public TariffInfoData setThrottled(boolean throttled) {
        this.throttled = throttled;

        return this;
    }

    /**
     * This getter and the ones below unbox the stored values, so each must only be called after
     * its setter; an unset field throws NullPointerException.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getMaximumBitRateDownload() {
        return maximumBitRateDownload;
    }

    public long getMaximumBitRateUpload() {
        return maximumBitRateUpload;
    }

    public boolean isThrottled() {
        return throttled;
    }

    @Override
    void appendDetails(StringBuilder sb) {
        // Base fields come first, so the payload reads type, contract and name before the data
        // counters, keyed tB, uB, capdl, capul and thr.
        super.appendDetails(sb);

        if (totalBytes != null) {
            sb.append("tB"); sb.append("{"); sb.append(totalBytes); sb.append("}");
        }

        if (usedBytes != null) {
            sb.append("uB"); sb.append("{"); sb.append(usedBytes); sb.append("}");
        }

        if (maximumBitRateDownload != null) {
            sb.append("capdl"); sb.append("{"); sb.append(maximumBitRateDownload); sb.append("}");
        }

        if (maximumBitRateUpload != null) {
            sb.append("capul"); sb.append("{"); sb.append(maximumBitRateUpload); sb.append("}");
        }

        if (throttled != null) {
            // The flag is written as 1 or 0, so a throttled record ends with "thr{1}".
            sb.append("thr"); sb.append("{"); sb.append(throttled ? "1" : "0"); sb.append("}");
        }
    }
}
