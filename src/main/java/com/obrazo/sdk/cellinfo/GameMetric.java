/*
 * Bundles a list of GameInfoMetric results into one report, together with the device, SIM,
 * location and SDK fields of BaseMetric. copyFrom fills those shared fields from another metric
 * and stamps the current time as the measurement time. equals, hashCode and toString add the list
 * and the cellInfoMetricsJSON string to BaseMetric's own.
 */
package com.obrazo.sdk.cellinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameMetric extends BaseMetric {

    @Expose
    @SerializedName("gameMetrics")
    public List<GameInfoMetric> gameMetrics;
    public String cellInfoMetricsJSON;

    /**
     * Copies identity, SDK, device, carrier, SIM slot and location fields from baseMetric, which
     * must not be null. gameMetrics and cellInfoMetricsJSON are left untouched, so a caller fills
     * the game list separately.
     */
    public void copyFrom(BaseMetric baseMetric) {

        this.mobileClientId = baseMetric.mobileClientId;
        this.anonymize = baseMetric.anonymize;
        this.sdkOrigin = baseMetric.sdkOrigin;
        this.sdkVersionNumber = baseMetric.sdkVersionNumber;
        // The measurement time is not copied but taken now, in whole epoch seconds; for example
        // 1234567 ms becomes "1234".
        this.dateTimeOfMeasurement = String.valueOf(System.currentTimeMillis() / 1000L);
        this.simMNC = baseMetric.simMNC;
        this.simMCC = baseMetric.simMCC;
        this.latitude = baseMetric.latitude;
        this.longitude = baseMetric.longitude;
        this.gpsAccuracy = baseMetric.gpsAccuracy;
        this.deviceBrand = baseMetric.deviceBrand;
        this.deviceModel = baseMetric.deviceModel;
        this.deviceVersion = baseMetric.deviceVersion;
        this.carrierName = baseMetric.carrierName;
        this.os = baseMetric.os;
        this.osVersion = baseMetric.osVersion;
        this.secondarySimMCC = baseMetric.secondarySimMCC;
        this.secondarySimMNC = baseMetric.secondarySimMNC;
        this.secondaryCarrierName = baseMetric.secondaryCarrierName;
        this.numberOfSimSlots = baseMetric.numberOfSimSlots;
        this.dataSlotNumber = baseMetric.dataSlotNumber;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof GameMetric;
    }

    /**
     * Compares the list with List.equals, which matches element by element in order using
     * GameInfoMetric.equals, so the same results in another order are not equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GameMetric)) return false;
        final GameMetric other = (GameMetric) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$games = this.getGames();
        final Object other$games = other.getGames();
        if (this$games == null ? other$games != null : !this$games.equals(other$games))
            return false;
        final Object this$cellInfoMetricsJSON = this.getCellInfoMetricsJSON();
        final Object other$cellInfoMetricsJSON = other.getCellInfoMetricsJSON();
        if (this$cellInfoMetricsJSON == null ? other$cellInfoMetricsJSON != null : !this$cellInfoMetricsJSON.equals(other$cellInfoMetricsJSON))
            return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        final Object $games = this.getGames();
        result = result * PRIME + ($games == null ? 43 : $games.hashCode());
        final Object $cellInfoMetricsJSON = this.getCellInfoMetricsJSON();
        result = result * PRIME + ($cellInfoMetricsJSON == null ? 43 : $cellInfoMetricsJSON.hashCode());
        return result;
    }

    public String getCellInfoMetricsJSON() {
        return cellInfoMetricsJSON;
    }

    /**
     * Returns the stored list itself, not a copy, so changing it changes this metric and its hash.
     */
    public List<GameInfoMetric> getGames() {
        return gameMetrics;
    }

    public String toString() {
        return "GameMetric(super=" + super.toString() + ", games=" + this.getGames() + ", cellInfoMetricsJSON=" + this.getCellInfoMetricsJSON() + ")";
    }
}
