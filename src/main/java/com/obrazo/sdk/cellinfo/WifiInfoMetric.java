/*
 * Describes one Wi-Fi access point seen in a scan, combining identifiers taken from a BaseMetric
 * with the BSSID, SSID, signal level and age read from an Android ScanResult. copyFrom supplies
 * the shared identifiers, the access technology and a fresh measurement timestamp, and
 * updateFromScan supplies the radio fields. The two write disjoint fields, so calling them in
 * either order sets the same fields. measurementSequenceId, recordId and sending are set by
 * neither method; sending has a fluent setter. equals, hashCode and toString cover all twelve
 * fields, including recordId and sending.
 */
package com.obrazo.sdk.cellinfo;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiInfoMetric {
    public long recordId;

    /**
     * Like recordId, sending is unannotated for Gson yet counted in equals, hashCode and toString,
     * so flipping it changes the object's hash.
     */
    public boolean sending;

    @SerializedName("mobileClientId")
    @Expose
    public String mobileClientId;

    @SerializedName("measurementSequenceId")
    @Expose
    public String measurementSequenceId;

    @SerializedName("dateTimeOfMeasurement")
    @Expose
    public String dateTimeOfMeasurement;

    @SerializedName("accessTechnology")
    @Expose
    public String accessTechnology;

    @SerializedName("bssid")
    @Expose
    public String bssid;

    @SerializedName("ssid")
    @Expose
    public String ssid;

    @SerializedName("referenceSignalStrengthIndicator")
    @Expose
    public int referenceSignalStrengthIndicator;

    @SerializedName("age")
    @Expose
    public long age;

    /**
     * anonymize is a boxed Boolean copied as-is from BaseMetric, so it may be null. equals and
     * hashCode treat null as distinct from false, with null hashing to 43.
     */
    @SerializedName("anonymize")
    @Expose
    public Boolean anonymize;

    @SerializedName("sdkOrigin")
    @Expose
    public String sdkOrigin;

    public WifiInfoMetric setSending(boolean sending) {
        this.sending = sending;
        return this;
    }

    public String getAccessTechnology() {
        return accessTechnology;
    }

    /**
     * Requires a non-null ScanResult. It overwrites bssid, ssid, the signal level and age, and
     * leaves every other field untouched.
     */
    public void updateFromScan(ScanResult scanResult) {
        bssid = scanResult.BSSID;
        ssid = scanResult.SSID;
        referenceSignalStrengthIndicator = scanResult.level;

        // The scan timestamp is in microseconds since boot; age is stored in seconds
        long millisecondsSinceBoot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // Despite its name, millisecondsSinceBoot holds the wall-clock time at boot (now minus
        // time since boot). Adding the scan timestamp, converted from microseconds to
        // milliseconds, gives the wall-clock time of the scan.
        long realMilliseconds = millisecondsSinceBoot + scanResult.timestamp / 1000;
        // Example: now is 1,000,000 ms and elapsedRealtime is 200,000 ms, so boot was at 800,000
        // ms. A timestamp of 150,000,000 µs puts the scan at 950,000 ms, and the difference is
        // 50,000 ms.
        long differenceMilliseconds = System.currentTimeMillis() - realMilliseconds;
        // Integer division truncates toward zero, so 1,999 ms gives an age of 1 s, and the example
        // above gives 50 s.
        long differenceAsSeconds = differenceMilliseconds / 1000;

        this.age = differenceAsSeconds;
    }

    /**
     * cm must be non-null or the first field read throws NullPointerException. Four values are
     * copied by reference, but dateTimeOfMeasurement is not copied; it is freshly stamped here.
     */
    public void copyFrom(BaseMetric cm) {
        this.mobileClientId = cm.mobileClientId;
        this.anonymize = cm.anonymize;
        this.sdkOrigin = cm.sdkOrigin;
        // Epoch seconds written as a decimal string, truncated. For example, 12,345,678 ms becomes
        // "12345".
        this.dateTimeOfMeasurement = String.valueOf(System.currentTimeMillis() / 1000);
        this.accessTechnology = cm.accessTechnology;
    }

    /**
     * Lets equals stay symmetric when a subclass overrides canEqual to require its own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof WifiInfoMetric;
    }

    public long getAge() {
        return age;
    }

    public Boolean getAnonymize() {
        return anonymize;
    }

    public String getBssid() {
        return bssid;
    }

    public String getDateTimeOfMeasurement() {
        return dateTimeOfMeasurement;
    }

    /**
     * Compares every field, recordId and sending included, with null-safe checks for strings and
     * the boxed anonymize, and by value for primitives. The first mismatch returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WifiInfoMetric)) return false;
        WifiInfoMetric other = (WifiInfoMetric)o;
        if (!other.canEqual((Object)this)) return false;
        if (this.getRecordId() != other.getRecordId()) return false;
        Object this$mobileClientId = this.getMobileClientId(), other$mobileClientId = other.getMobileClientId();
        if (this$mobileClientId == null ? other$mobileClientId != null : !this$mobileClientId.equals(other$mobileClientId)) return false;
        Object this$measurementSequenceId = this.getMeasurementSequenceId(), other$measurementSequenceId = other.getMeasurementSequenceId();
        if (this$measurementSequenceId == null ? other$measurementSequenceId != null : !this$measurementSequenceId.equals(other$measurementSequenceId)) return false;
        Object this$dateTimeOfMeasurement = this.getDateTimeOfMeasurement(), other$dateTimeOfMeasurement = other.getDateTimeOfMeasurement();
        if (this$dateTimeOfMeasurement == null ? other$dateTimeOfMeasurement != null : !this$dateTimeOfMeasurement.equals(other$dateTimeOfMeasurement)) return false;
        Object this$accessTechnology = this.getAccessTechnology(), other$accessTechnology = other.getAccessTechnology();
        if (this$accessTechnology == null ? other$accessTechnology != null : !this$accessTechnology.equals(other$accessTechnology)) return false;
        Object this$bssid = this.getBssid(), other$bssid = other.getBssid();
        if (this$bssid == null ? other$bssid != null : !this$bssid.equals(other$bssid)) return false;
        Object this$ssid = this.getSsid(), other$ssid = other.getSsid();
        if (this$ssid == null ? other$ssid != null : !this$ssid.equals(other$ssid)) return false;
        if (this.getReferenceSignalStrengthIndicator() != other.getReferenceSignalStrengthIndicator()) return false;
        if (this.getAge() != other.getAge()) return false;
        Object this$anonymize = this.getAnonymize(), other$anonymize = other.getAnonymize();
        if (this$anonymize == null ? other$anonymize != null : !this$anonymize.equals(other$anonymize)) return false;
        Object this$sdkOrigin = this.getSdkOrigin(), other$sdkOrigin = other.getSdkOrigin();
        if (this$sdkOrigin == null ? other$sdkOrigin != null : !this$sdkOrigin.equals(other$sdkOrigin)) return false;
        return this.isSending() == other.isSending();
    }

    public long getRecordId() {
        return recordId;
    }

    public boolean isSending() {
        return sending;
    }

    public int getReferenceSignalStrengthIndicator() {
        return referenceSignalStrengthIndicator;
    }

    /**
     * The hash starts from 1, with no inherited state, and folds in every field equals compares.
     * It uses the same scheme as the video metric: 59 as the multiplier, 43 for null, 79 or 97 for
     * booleans, and high-XOR-low folding for longs.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $recordId = this.getRecordId();
        result = result * PRIME + (int) ($recordId >>> 32 ^ $recordId);
        Object $mobileClientId = this.getMobileClientId();
        result = result * PRIME + ($mobileClientId == null ? 43 : $mobileClientId.hashCode());
        Object $measurementSequenceId = this.getMeasurementSequenceId();
        result = result * PRIME + ($measurementSequenceId == null ? 43 : $measurementSequenceId.hashCode());
        Object $dateTimeOfMeasurement = this.getDateTimeOfMeasurement();
        result = result * PRIME + ($dateTimeOfMeasurement == null ? 43 : $dateTimeOfMeasurement.hashCode());
        Object $accessTechnology = this.getAccessTechnology();
        result = result * PRIME + ($accessTechnology == null ? 43 : $accessTechnology.hashCode());
        Object $bssid = this.getBssid();
        result = result * PRIME + ($bssid == null ? 43 : $bssid.hashCode());
        Object $ssid = this.getSsid();
        result = result * PRIME + ($ssid == null ? 43 : $ssid.hashCode());
        result = result * PRIME + this.getReferenceSignalStrengthIndicator();
        long $age = this.getAge();
        result = result * PRIME + (int) ($age >>> 32 ^ $age);
        Object $anonymize = this.getAnonymize();
        result = result * PRIME + ($anonymize == null ? 43 : $anonymize.hashCode());
        Object $sdkOrigin = this.getSdkOrigin();
        result = result * PRIME + ($sdkOrigin == null ? 43 : $sdkOrigin.hashCode());
        result = result * PRIME + (this.isSending() ? 79 : 97);
        return result;
    }

    public String getMeasurementSequenceId() {
        return measurementSequenceId;
    }

    public String getMobileClientId() {
        return mobileClientId;
    }

    public String getSdkOrigin() {
        return sdkOrigin;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Some labels differ from the field names: recordId prints as "id",
     * referenceSignalStrengthIndicator as "level", and sending as "isSending".
     */
    @Override
    public String toString() {
        return "WifiInfoMetric(id=" + this.getRecordId() + ", mobileClientId=" + this.getMobileClientId() + ", measurementSequenceId=" + this.getMeasurementSequenceId() + ", dateTimeOfMeasurement=" + this.getDateTimeOfMeasurement() + ", accessTechnology=" + this.getAccessTechnology() + ", bssid=" + this.getBssid() + ", ssid=" + this.getSsid() + ", level=" + this.getReferenceSignalStrengthIndicator() + ", age=" + this.getAge() + ", anonymize=" + this.getAnonymize() + ", sdkOrigin=" + this.getSdkOrigin() + ", isSending=" + this.isSending() + ")";
    }

}
