/*
 * Records sent and received usage for WiFi and cellular, plus a time period, as long values
 * serialized by Gson under the annotated keys. Chaining setters fill the fields. reset() inserts
 * the object through the data-usage DAO when DatabaseManager has a database. equals and hashCode
 * combine BaseMetric's result with all five fields.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.DatabaseManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataUsageMetric extends BaseMetric {
    /**
     * The fields are longs and default to 0, so values beyond the int range fit without wrapping,
     * up to Long.MAX_VALUE.
     */
    @SerializedName("wiFiSentUsage")
    @Expose
    public long wiFiSentUsage;
    @SerializedName("wiFiReceivedUsage")
    @Expose
    public long wiFiReceivedUsage;
    @SerializedName("cellularSentUsage")
    @Expose
    public long cellularSentUsage;
    @SerializedName("cellularReceivedUsage")
    @Expose
    public long cellularReceivedUsage;
    @SerializedName("timePeriod")
    @Expose
    public long timePeriod;

    protected boolean canEqual(Object other) {
        return other instanceof DataUsageMetric;
    }

    /**
     * Inserts this instance through dataUsageMetricDAO and leaves the fields unchanged. When
     * DatabaseManager returns no database, the call does nothing and nothing is stored.
     */
    @Override
    public void reset() {
        if (DatabaseManager.getDatabase() == null) {
            return;
        }
        DatabaseManager.getDatabase().dataUsageMetricDAO().insert(this);
    }

    public DataUsageMetric setCellularReceivedUsage(long cellularReceivedUsage) {
        this.cellularReceivedUsage = cellularReceivedUsage;
        return this;
    }

    public DataUsageMetric setCellularSentUsage(long cellularSentUsage) {
        this.cellularSentUsage = cellularSentUsage;
        return this;
    }

    public DataUsageMetric setTimePeriod(long timePeriod) {
        this.timePeriod = timePeriod;
        return this;
    }

    public DataUsageMetric setWiFiReceivedUsage(long wiFiReceivedUsage) {
        this.wiFiReceivedUsage = wiFiReceivedUsage;
        return this;
    }

    /**
     * canEqual on the other object and BaseMetric's equals run before the five long fields are
     * compared, and the first mismatch returns false.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DataUsageMetric)) return false;
        DataUsageMetric other = (DataUsageMetric) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        if (this.getWiFiSentUsage() != other.getWiFiSentUsage()) return false;
        if (this.getWiFiReceivedUsage() != other.getWiFiReceivedUsage()) return false;
        if (this.getCellularSentUsage() != other.getCellularSentUsage()) return false;
        if (this.getCellularReceivedUsage() != other.getCellularReceivedUsage())
            return false;
        return this.getTimePeriod() == other.getTimePeriod();
    }

    public DataUsageMetric setWiFiSentUsage(long wiFiSentUsage) {
        this.wiFiSentUsage = wiFiSentUsage;
        return this;
    }

    /**
     * Each long is folded to an int by XOR-ing its high 32 bits into its low 32 bits and keeping
     * the low half, the same folding Long.hashCode uses. Example: 5 gives 0 ^ 5 = 5, while
     * 4294967296 (2^32) gives 1 ^ 4294967296 = 4294967297, whose low 32 bits are 1. The folded
     * values are combined with multiplier 59, starting from the BaseMetric hash.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        long $wiFiSentUsage = this.getWiFiSentUsage();
        // The shift binds tighter than ^, so this computes (v >>> 32) ^ v before the int cast
        // drops the high half.
        result = result * PRIME + (int) ($wiFiSentUsage >>> 32 ^ $wiFiSentUsage);
        long $wiFiReceivedUsage = this.getWiFiReceivedUsage();
        result = result * PRIME + (int) ($wiFiReceivedUsage >>> 32 ^ $wiFiReceivedUsage);
        long $cellularSentUsage = this.getCellularSentUsage();
        result = result * PRIME + (int) ($cellularSentUsage >>> 32 ^ $cellularSentUsage);
        long $cellularReceivedUsage = this.getCellularReceivedUsage();
        result = result * PRIME + (int) ($cellularReceivedUsage >>> 32 ^ $cellularReceivedUsage);
        long $timePeriod = this.getTimePeriod();
        result = result * PRIME + (int) ($timePeriod >>> 32 ^ $timePeriod);
        return result;
    }

    public long getCellularReceivedUsage() {
        return cellularReceivedUsage;
    }

    public long getCellularSentUsage() {
        return cellularSentUsage;
    }

    public long getTimePeriod() {
        return timePeriod;
    }

    public long getWiFiReceivedUsage() {
        return wiFiReceivedUsage;
    }

    public String toString() {
        return "DataUsageMetric(super=" + super.toString() + ", wiFiSentUsage=" + this.getWiFiSentUsage() + ", wiFiReceivedUsage=" + this.getWiFiReceivedUsage() + ", cellularSentUsage=" + this.getCellularSentUsage() + ", cellularReceivedUsage=" + this.getCellularReceivedUsage() + ", timePeriod=" + this.getTimePeriod() + ")";
    }

    public long getWiFiSentUsage() {
        return wiFiSentUsage;
    }
}
