/*
 * Holds a list of cell-info metrics on top of the BaseMetric state, together with a string form of
 * that list. equals, hashCode and toString cover both of them alongside the inherited fields.
 */
package com.obrazo.sdk.cellinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoverageMetric extends BaseMetric {

    @SerializedName("cellInfoMetrics")
    @Expose
    public List<CellInfoMetric> cellInfoMetrics;

    public String cellInfoMetricsJson;

    protected boolean canEqual(Object other) {
        return other instanceof CoverageMetric;
    }

    /**
     * List equality goes element by element in order, so the same CellInfoMetric entries in a
     * different order make two objects unequal. A null list equals only a null list.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CoverageMetric)) return false;
        CoverageMetric other = (CoverageMetric) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        Object this$cellInfoMetrics = this.getCellInfoMetrics();
        Object other$cellInfoMetrics = other.getCellInfoMetrics();
        if (this$cellInfoMetrics == null ? other$cellInfoMetrics != null : !this$cellInfoMetrics.equals(other$cellInfoMetrics))
            return false;
        Object this$cellInfoMetricsJSON = this.getCellInfoMetricsJson();
        Object other$cellInfoMetricsJSON = other.getCellInfoMetricsJson();
        if (this$cellInfoMetricsJSON == null ? other$cellInfoMetricsJSON != null : !this$cellInfoMetricsJSON.equals(other$cellInfoMetricsJSON))
            return false;
        return true;
    }

    /**
     * A null list or string adds 43. Otherwise the list's hashCode, which depends on every
     * element, is folded in with multiplier 59 after the BaseMetric hash.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        Object $cellInfoMetrics = this.getCellInfoMetrics();
        result = result * PRIME + ($cellInfoMetrics == null ? 43 : $cellInfoMetrics.hashCode());
        Object $cellInfoMetricsJSON = this.getCellInfoMetricsJson();
        result = result * PRIME + ($cellInfoMetricsJSON == null ? 43 : $cellInfoMetricsJSON.hashCode());
        return result;
    }

    public List<CellInfoMetric> getCellInfoMetrics() {
        return cellInfoMetrics;
    }

    public String getCellInfoMetricsJson() {
        return cellInfoMetricsJson;
    }

    public String toString() {
        return "CoverageMetric(super=" + super.toString() + ", cellInfoMetrics=" + this.getCellInfoMetrics() + ", cellInfoMetricsJSON=" + this.getCellInfoMetricsJson() + ")";
    }
}
