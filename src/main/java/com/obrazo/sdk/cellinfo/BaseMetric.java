/*
 * Holds one cellular measurement as a flat record of device, SIM, carrier, location and
 * radio-signal values, meant to be turned into JSON by Gson. Each @Expose field is written under
 * the key named in its @SerializedName, and that key can differ from the Java name. Lombok
 * supplies the accessors, equality and text form. The one hand-written method, setReadableDate,
 * turns an epoch-millisecond time into a formatted local string kept in readableDate.
 */
package com.obrazo.sdk.cellinfo;

import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lombok generates a getter for every field. Because of chain = true, each generated setter
 * returns this, so calls can be chained. equals, hashCode and toString cover all instance fields,
 * including those that are not serialized.
 */
@Getter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class BaseMetric {
    public long metricId;
    @Setter
    @SerializedName("mobileClientId")
    @Expose
    public String mobileClientId;
    @Setter
    @SerializedName("advertisingId")
    @Expose
    public String advertisingId;
    @SerializedName("measurementSequenceId")
    @Expose
    public String measurementSequenceId;
    @Setter
    @SerializedName("clientIp")
    @Expose
    public String clientIp;
    @Setter
    @SerializedName("dateTimeOfMeasurement")
    @Expose
    public String dateTimeOfMeasurement;
    @Setter
    @SerializedName("stateDuringMeasurement")
    @Expose
    public int stateDuringMeasurement;
    @Setter
    @SerializedName("accessTechnology")
    @Expose
    public String accessTechnology;
    @Setter
    @SerializedName("accessTypeRaw")
    @Expose
    public String accessTypeRaw;
    @Setter
    @SerializedName("signalStrength")
    @Expose
    public int signalStrength;
    @SerializedName("interference")
    @Expose
    public int interference;
    @Setter
    @SerializedName("simMCC")
    @Expose
    public String simMCC;
    @Setter
    @SerializedName("simMNC")
    @Expose
    public String simMNC;
    @Setter
    @SerializedName("simMCC2")
    @Expose
    public String secondarySimMCC;
    @Setter
    @SerializedName("simMNC2")
    @Expose
    public String secondarySimMNC;
    @Setter
    @SerializedName("simSlots")
    @Expose
    public int numberOfSimSlots;
    @Setter
    @SerializedName("dataSlotNumber")
    @Expose
    public int dataSlotNumber;
    @Setter
    @SerializedName("networkMCC")
    @Expose
    public String networkMCC;
    @Setter
    @SerializedName("networkMNC")
    @Expose
    public String networkMNC;
    @Setter
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @Setter
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @Setter
    @SerializedName("gpsAccuracy")
    @Expose
    public double gpsAccuracy;
    @Setter
    @SerializedName("cellId")
    @Expose
    public String cellId;
    @Setter
    @SerializedName("lacId")
    @Expose
    public String lacId;
    @Setter
    @SerializedName("deviceBrand")
    @Expose
    public String deviceBrand;
    @Setter
    @SerializedName("deviceModel")
    @Expose
    public String deviceModel;
    @Setter
    @SerializedName("deviceVersion")
    @Expose
    public String deviceVersion;
    @Setter
    @SerializedName("sdkVersionNumber")
    @Expose
    public String sdkVersionNumber;
    @Setter
    @SerializedName("carrierName")
    @Expose
    public String carrierName;
    @Setter
    @SerializedName("carrierName2")
    @Expose
    public String secondaryCarrierName;
    @Setter
    @SerializedName("networkOperatorName")
    @Expose
    public String networkOperatorName;
    @Setter
    @SerializedName("os")
    @Expose
    public String os;
    @Setter
    @SerializedName("osVersion")
    @Expose
    public String osVersion;
    @SerializedName("readableDate")
    @Expose
    public String readableDate;
    /**
     * The radio readings from here on are boxed Integer, so null can mean that no value was set,
     * whereas int fields such as signalStrength default to 0. Gson in its default setup omits null
     * fields from its output.
     */
    @SerializedName("physicalCellId")
    @Expose
    public Integer physicalCellId;
    @SerializedName("absoluteRfChannelNumber")
    @Expose
    public Integer absoluteRfChannelNumber;
    @SerializedName("channelQualityIndicator")
    @Expose
    public Integer channelQualityIndicator;
    @SerializedName("referenceSignalSignalToNoiseRatio")
    @Expose
    public Integer referenceSignalSignalToNoiseRatio;
    @SerializedName("referenceSignalReceivedPower")
    @Expose
    public Integer referenceSignalReceivedPower;
    @SerializedName("referenceSignalReceivedQuality")
    @Expose
    public Integer referenceSignalReceivedQuality;
    @SerializedName("csiReferenceSignalReceivedPower")
    @Expose
    public Integer csiReferenceSignalReceivedPower;
    @SerializedName("csiReferenceSignalToNoiseAndInterferenceRatio")
    @Expose
    public Integer csiReferenceSignalToNoiseAndInterferenceRatio;
    @SerializedName("csiReferenceSignalReceivedQuality")
    @Expose
    public Integer csiReferenceSignalReceivedQuality;
    @SerializedName("ssReferenceSignalReceivedPower")
    @Expose
    public Integer ssReferenceSignalReceivedPower;
    @SerializedName("ssReferenceSignalReceivedQuality")
    @Expose
    public Integer ssReferenceSignalReceivedQuality;
    @SerializedName("ssReferenceSignalToNoiseAndInterferenceRatio")
    @Expose
    public Integer ssReferenceSignalToNoiseAndInterferenceRatio;
    @SerializedName("timingAdvance")
    @Expose
    public Integer timingAdvance;
    @SerializedName("signalStrengthAsu")
    @Expose
    public Integer signalStrengthAsu;
    @SerializedName("dbm")
    @Expose
    public Integer dbm;
    @SerializedName("debugString")
    @Expose
    public String debugString;
    /**
     * Boolean wrappers give three states: true, false, or null when nothing was assigned.
     */
    @SerializedName("isDcNrRestricted")
    @Expose
    public Boolean isDcNrRestricted;
    @SerializedName("isNrAvailable")
    @Expose
    public Boolean isNrAvailable;
    @SerializedName("isEnDcAvailable")
    @Expose
    public Boolean isEnDcAvailable;
    @SerializedName("nrState")
    @Expose
    public String nrState;
    @SerializedName("nrFrequencyRange")
    @Expose
    public Integer nrFrequencyRange;
    @SerializedName("isUsingCarrierAggregation")
    @Expose
    public Boolean isUsingCarrierAggregation;
    @SerializedName("vopsSupport")
    @Expose
    public Integer vopsSupport;
    @SerializedName("cellBandwidths")
    @Expose
    public String cellBandwidths;
    @SerializedName("additionalPlmns")
    @Expose
    public String additionalPlmns;
    @Setter
    @SerializedName("altitude")
    @Expose
    public double altitude;
    @Setter
    @SerializedName("locationSpeed")
    @Expose
    public Float locationSpeed;
    @Setter
    @SerializedName("locationSpeedAccuracy")
    @Expose
    public Float locationSpeedAccuracy;
    @Setter
    @SerializedName("locationAge")
    @Expose
    public int locationAge;
    @SerializedName("overrideNetworkType")
    @Expose
    public Integer overrideNetworkType;
    @Setter
    @SerializedName("anonymize")
    @Expose
    public Boolean anonymize;
    @Setter
    @SerializedName("sdkOrigin")
    @Expose
    public String sdkOrigin;

    /**
     * Not exposed to JSON, yet it takes part in equals and hashCode, so two metrics with identical
     * data compare unequal if only this flag differs.
     */
    @Setter
    public boolean isSending;

    /**
     * Public and non-final, so a subclass can override it; calling it on a plain BaseMetric
     * changes no field.
     */
    public void reset() {
        // Nothing to do here
    }

    /**
     * Takes milliseconds since the epoch, not a string, and fills only readableDate.
     * dateTimeOfMeasurement is left untouched, so callers must set both themselves if the two
     * should match.
     */
    public void setReadableDate(long dateTimeOfMeasurement) {
        Locale locale = Locale.getDefault();
        // Calendar.getInstance uses the device's default time zone, so the same millisecond value
        // yields different text on devices in different zones.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(dateTimeOfMeasurement);
        // HH gives 24-hour time and the day comes before the month. Android's DateFormat.format
        // returns a CharSequence, hence the toString.
        String date = DateFormat.format(
                "dd-MM-yyyy HH:mm:ss",
                calendar
        ).toString();
        this.readableDate = date;
    }
}
