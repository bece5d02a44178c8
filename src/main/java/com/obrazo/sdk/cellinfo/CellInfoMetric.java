/*
 * Holds one mobile-cell measurement as a flat, mutable record whose exposed fields Gson serializes
 * under the JSON keys given in @SerializedName. updateFromCellInfo fills the radio fields (cell
 * type, identity, channel, signal values) from an Android CellInfo, picking the branch by the
 * CellInfo subclass and reading each value only on API levels that offer it. updateFromRecord then
 * copies device, SIM, location and network-capability data from a BaseMetric and stamps the
 * current time. The capability part of that copy depends on the registered flag that
 * updateFromCellInfo sets, so the cell must be applied first. equals, hashCode and toString all
 * cover the full field set, including measurementId and sending, which carry no Gson annotations.
 */
package com.obrazo.sdk.cellinfo;

import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields are public, so callers can write them directly without going through the fluent setters.
 * Java field names differ from JSON keys in several places (simMcc is "simMCC", secondarySimMcc is
 * "simMCC2", ageMillis is "age", arfcn is "absoluteRfChannelNumber"), so renaming a field leaves
 * the serialized key unchanged, while editing an annotation changes the key.
 */
public class CellInfoMetric {
    @SerializedName("mobileClientId")
    @Expose
    public String mobileClientId;
    @SerializedName("measurementSequenceId")
    @Expose
    public String measurementSequenceId;
    @SerializedName("sdkOrigin")
    @Expose
    public String sdkOrigin;
    /**
     * Set from CellInfo.isRegistered in updateFromCellInfo and read by updateFromRecord to decide
     * whether the network-capability fields are copied; it stays false on a new object until a
     * cell is applied.
     */
    @SerializedName("registered")
    @Expose
    public boolean registered;
    /**
     * updateFromRecord always replaces this with the current Unix time in whole seconds as decimal
     * text, for example 12345678 ms giving "12345", so a value set earlier through the setter does
     * not survive that call.
     */
    @SerializedName("dateTimeOfMeasurement")
    @Expose
    public String dateTimeOfMeasurement;
    /**
     * Copied from the record's simMCC; together with simMnc it describes the SIM, while networkMcc
     * and networkMnc describe the cell that was measured.
     */
    @SerializedName("simMCC")
    @Expose
    public String simMcc;
    @SerializedName("simMNC")
    @Expose
    public String simMnc;
    /**
     * Second SIM values are serialized under the keys ending in 2 and stay null when the record
     * has none.
     */
    @SerializedName("simMCC2")
    @Expose
    public String secondarySimMcc;
    @SerializedName("simMNC2")
    @Expose
    public String secondarySimMnc;
    /**
     * Primitive ints default to 0, so a record that never ran updateFromRecord reports 0 SIM slots
     * rather than an absent value.
     */
    @SerializedName("simSlots")
    @Expose
    public int simSlots;
    @SerializedName("dataSlotNumber")
    @Expose
    public int dataSlotNumber;
    /**
     * Filled only from the cell identity: the string getters on API 28 and up, which may return
     * null, or String.valueOf of the int getters below that, which always yields digit text and
     * never null.
     */
    @SerializedName("networkMCC")
    @Expose
    public String networkMcc;
    @SerializedName("networkMNC")
    @Expose
    public String networkMnc;
    /**
     * Latitude, longitude and gpsAccuracy are primitive doubles that read 0.0 until set, and
     * equals compares them with Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
     */
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("gpsAccuracy")
    @Expose
    public double gpsAccuracy;
    @SerializedName("deviceBrand")
    @Expose
    public String deviceBrand;
    @SerializedName("deviceModel")
    @Expose
    public String deviceModel;
    @SerializedName("deviceVersion")
    @Expose
    public String deviceVersion;
    @SerializedName("carrierName")
    @Expose
    public String carrierName;
    @SerializedName("carrierName2")
    @Expose
    public String secondaryCarrierName;
    @SerializedName("os")
    @Expose
    public String os;
    @SerializedName("osVersion")
    @Expose
    public String osVersion;

    /**
     * Set to "GSM", "WCDMA", "LTE", "5G" or "CDMA" by the matching branch of updateFromCellInfo;
     * it stays null if no branch matches, and also when the SDK is below KitKat because the method
     * returns early.
     */
    @SerializedName("cellType")
    @Expose
    public String cellType;
    /**
     * Despite the name this holds seconds, not milliseconds, because updateFromCellInfo divides
     * the millisecond difference by 1000 before storing it; it is serialized under "age".
     */
    @SerializedName("age")
    @Expose
    public long ageMillis;
    /**
     * Written only for LTE cells on API 28 and up, and otherwise left null or at its earlier
     * value.
     */
    @SerializedName("bandwidth")
    @Expose
    public Integer bandwidth;
    /**
     * Filled from getCid for GSM and WCDMA, getCi for LTE and getBasestationId for CDMA; the 5G
     * branch never writes it, so for NR cells it keeps whatever it held before.
     */
    @SerializedName("cellId")
    @Expose
    public Integer cellId;
    /**
     * One field holds the channel number of whichever technology was measured: ARFCN for GSM,
     * UARFCN for WCDMA, EARFCN for LTE and NRARFCN for NR, with the first three read only on API
     * 24 and up.
     */
    @SerializedName("absoluteRfChannelNumber")
    @Expose
    public Integer arfcn;
    /**
     * Written only by the LTE and NR branches.
     */
    @SerializedName("physicalCellId")
    @Expose
    public Integer pci;
    /**
     * Kept as text: the location area code for GSM and WCDMA, the tracking area code for LTE and
     * NR, and left untouched for CDMA.
     */
    @SerializedName("lac")
    @Expose
    public String lac;
    /**
     * asuLevel, dbm and level are written by every technology branch, and in the 5G branch only
     * when the signal strength object is really a CellSignalStrengthNr.
     */
    @SerializedName("asuLevel")
    @Expose
    public Integer asuLevel;
    @SerializedName("dbm")
    @Expose
    public Integer dbm;
    /**
     * cqi, rsrp, rsrq and rssnr are written only for LTE cells on API 26 and up.
     */
    @SerializedName("channelQualityIndicator")
    @Expose
    public Integer cqi;
    @SerializedName("level")
    @Expose
    public Integer level;
    @SerializedName("referenceSignalReceivedPower")
    @Expose
    public Integer rsrp;
    @SerializedName("referenceSignalReceivedQuality")
    @Expose
    public Integer rsrq;
    /**
     * Included in equals, hashCode and toString like every other field.
     */
    @SerializedName("referenceSignalStrengthIndicator")
    @Expose
    public Integer rssi;
    @SerializedName("referenceSignalSignalToNoiseRatio")
    @Expose
    public Integer rssnr;
    /**
     * The six csi and ss fields are filled only in the 5G branch, and only when the signal
     * strength is a CellSignalStrengthNr.
     */
    @SerializedName("csiReferenceSignalReceivedPower")
    @Expose
    public Integer csiRsrp;
    @SerializedName("csiReferenceSignalToNoiseAndInterferenceRatio")
    @Expose
    public Integer csiSinr;
    @SerializedName("csiReferenceSignalReceivedQuality")
    @Expose
    public Integer csiRsrq;
    @SerializedName("ssReferenceSignalReceivedPower")
    @Expose
    public Integer ssRsrp;
    @SerializedName("ssReferenceSignalReceivedQuality")
    @Expose
    public Integer ssRsrq;
    @SerializedName("ssReferenceSignalToNoiseAndInterferenceRatio")
    @Expose
    public Integer ssSinr;
    /**
     * GSM reads this only on API 26 and up, while LTE reads it on any level the method runs on.
     */
    @SerializedName("timingAdvance")
    @Expose
    public Integer timingAdvance;

    /**
     * This field and the capability fields after it up to additionalPlmns are copied from the
     * record only when registered is true, so for neighbour cells they stay null unless set
     * elsewhere.
     */
    @SerializedName("isDcNrRestricted")
    @Expose
    public Boolean dcNrRestricted;
    @SerializedName("isNrAvailable")
    @Expose
    public Boolean nrAvailable;
    @SerializedName("isEnDcAvailable")
    @Expose
    public Boolean enDcAvailable;
    @SerializedName("nrState")
    @Expose
    public String nrState;
    @SerializedName("nrFrequencyRange")
    @Expose
    public Integer nrFrequencyRange;
    /**
     * Has no Gson annotations and is written nowhere in this class, yet equals and hashCode start
     * with it, so two objects that differ only here compare unequal.
     */
    public long measurementId;
    @SerializedName("isUsingCarrierAggregation")
    @Expose
    public Boolean usingCarrierAggregation;

    /**
     * Copied only for the registered cell, as part of the same group as dcNrRestricted.
     */
    @SerializedName("vopsSupport")
    @Expose
    public Integer vopsSupport;
    @SerializedName("cellBandwidths")
    @Expose
    public String cellBandwidths;
    @SerializedName("additionalPlmns")
    @Expose
    public String additionalPlmns;
    /**
     * Copied from the record on every updateFromRecord call, whatever the registered state.
     */
    @SerializedName("altitude")
    @Expose
    public double altitude;
    /**
     * Boxed, so a null from the record stays null here and is compared null-safely in equals.
     */
    @SerializedName("locationSpeed")
    @Expose
    public Float locationSpeed;
    @SerializedName("locationSpeedAccuracy")
    @Expose
    public Float locationSpeedAccuracy;
    @SerializedName("locationAge")
    @Expose
    public int locationAge;
    /**
     * Has no Gson annotations but takes part in equals and hashCode, so changing it on an object
     * already stored in a hash-based collection changes its hash and can make it unfindable there.
     */
    public boolean sending;
    @SerializedName("sdkVersionNumber")
    @Expose
    public String sdkVersionNumber;
    @SerializedName("advertisingId")
    @Expose
    public String advertisingId;
    /**
     * Written only for WCDMA cells on API 30 and up.
     */
    @SerializedName("wcdmaEcNo")
    @Expose
    public Integer wcdmaEcNo;
    /**
     * Copied from the record, separately from carrierName, which also comes from the record.
     */
    @SerializedName("networkOperatorName")
    @Expose
    public String networkOperatorName;
    @SerializedName("stateDuringMeasurement")
    @Expose
    public int stateDuringMeasurement;
    /**
     * Copied from the record, not derived from the CellInfo, so it describes the device state the
     * record captured.
     */
    @SerializedName("overrideNetworkType")
    @Expose
    public Integer overrideNetworkType;
    /**
     * Primitive, so it stays 0 below API 28, where no branch reads the connection status, and also
     * when no branch matches.
     */
    @SerializedName("cellConnectionStatus")
    @Expose
    public int cellConnectionStatus;
    /**
     * Copied from the record, and null if the record has no value.
     */
    @SerializedName("anonymize")
    @Expose
    public Boolean anonymize;

    /**
     * Boxed getters such as this return null when the record had no value or when the cell was not
     * registered at the time updateFromRecord ran.
     */
    public Boolean getEnDcAvailable() {
        return enDcAvailable;
    }

    public Boolean getNrAvailable() {
        return nrAvailable;
    }

    /**
     * Reflects the last CellInfo applied; it is false on a new object.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Backs the unexposed sending flag, which equality and hashing still include.
     */
    public boolean isSending() {
        return sending;
    }

    public Boolean getUsingCarrierAggregation() {
        return usingCarrierAggregation;
    }

    /**
     * Returns the area code as text; for LTE and NR it is the tracking area code despite the name.
     */
    public String getLac() {
        return lac;
    }

    public double getLatitude() {
        return latitude;
    }

    public Integer getLevel() {
        return level;
    }

    public int getLocationAge() {
        return locationAge;
    }

    public Float getLocationSpeed() {
        return locationSpeed;
    }

    public Float getLocationSpeedAccuracy() {
        return locationSpeedAccuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMeasurementSequenceId() {
        return measurementSequenceId;
    }

    public String getMobileClientId() {
        return mobileClientId;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    public String getNetworkMnc() {
        return networkMnc;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    /**
     * Null unless the record supplied it and the cell was registered during updateFromRecord.
     */
    public Integer getNrFrequencyRange() {
        return nrFrequencyRange;
    }

    public String getNrState() {
        return nrState;
    }

    public int getSimSlots() {
        return simSlots;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Integer getOverrideNetworkType() {
        return overrideNetworkType;
    }

    public Integer getPci() {
        return pci;
    }

    public Integer getRsrp() {
        return rsrp;
    }

    public Integer getRsrq() {
        return rsrq;
    }

    /**
     * Setters return this so they can be chained; any later updateFromRecord call overwrites the
     * location fields they set.
     */
    public CellInfoMetric setLocationSpeed(Float locationSpeed) {
        this.locationSpeed = locationSpeed;
        return this;
    }

    /**
     * locationAge is primitive, so it is never null and reads 0 until set.
     */
    public CellInfoMetric setLocationAge(int locationAge) {
        this.locationAge = locationAge;
        return this;
    }

    public CellInfoMetric setAltitude(double altitude) {
        this.altitude = altitude;
        return this;
    }

    /**
     * A later updateFromRecord call replaces this value with the current time in seconds, so call
     * this afterwards to keep a custom timestamp.
     */
    public CellInfoMetric setDateTimeOfMeasurement(String dateTimeOfMeasurement) {
        this.dateTimeOfMeasurement = dateTimeOfMeasurement;
        return this;
    }

    /**
     * Returns this for chaining; because sending takes part in hashCode, change it before the
     * object goes into a hash-based collection, not after.
     */
    public CellInfoMetric setSending(boolean sending) {
        this.sending = sending;
        return this;
    }

    public String getAdditionalPlmns() {
        return additionalPlmns;
    }

    /**
     * Copies identity and signal values from one CellInfo into this object. It never clears fields
     * first, so values a branch does not write keep what an earlier call left, for example a pci
     * from an LTE cell surviving a later GSM call. The separate if blocks act like a type switch
     * because each CellInfo subclass matches only its own block. A null argument fails at
     * isRegistered with a NullPointerException, which is not caught.
     */
    public void updateFromCellInfo(CellInfo currentCellInfo) {
        // Below KitKat the method returns before touching any field, leaving registered, cellType
        // and all radio values as they were.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Set before the type checks, because updateFromRecord reads this flag when it later
        // decides whether to copy capability data.
        registered = currentCellInfo.isRegistered();
        // Time since the cell info timestamp, in seconds
        ageMillis = (android.os.SystemClock.elapsedRealtime() - currentCellInfo.getTimeStamp() / 1000000) / 1000;
        // GSM branch, which reads connection status, ARFCN and timing advance only on the API
        // levels that added them and leaves each of them unchanged below those levels.
        if (currentCellInfo instanceof CellInfoGsm) {
            cellType = "GSM";
            CellInfoGsm cellInfoGsm = (CellInfoGsm) currentCellInfo;
            // getCellConnectionStatus exists from API 28, so on older devices cellConnectionStatus
            // keeps its earlier value, which is 0 on a new object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus = cellInfoGsm.getCellConnectionStatus();
            }
            CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
            // ARFCN is read only on API 24 and up; below that arfcn is not written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                arfcn = cellIdentityGsm.getArfcn();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                timingAdvance = cellSignalStrengthGsm.getTimingAdvance();
            }
            // These three signal values and the cell id are read unconditionally, on every level
            // the method runs on.
            asuLevel = cellSignalStrengthGsm.getAsuLevel();
            dbm = cellSignalStrengthGsm.getDbm();
            level = cellSignalStrengthGsm.getLevel();
            cellId = cellIdentityGsm.getCid();
            // From API 28 the string getters are used and may store null; the older int getters
            // are turned into decimal text instead, so the two paths can give different text for
            // an unknown code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                networkMcc = cellIdentityGsm.getMccString();
                networkMnc = cellIdentityGsm.getMncString();
            } else {
                networkMcc = String.valueOf(cellIdentityGsm.getMcc());
                networkMnc = String.valueOf(cellIdentityGsm.getMnc());
            }
            // String.valueOf on an int always produces text, so lac is never null after a GSM
            // cell.
            lac = String.valueOf(cellIdentityGsm.getLac());
        }
        // WCDMA follows the same pattern as GSM, with Ec/No added on API 30 and up and UARFCN
        // stored in arfcn.
        if (currentCellInfo instanceof CellInfoWcdma) {
            cellType = "WCDMA";
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) currentCellInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus = cellInfoWcdma.getCellConnectionStatus();
            }
            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
            // getEcNo exists from API 30 (Android R), so wcdmaEcNo stays null on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wcdmaEcNo = cellSignalStrengthWcdma.getEcNo();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                arfcn = cellIdentityWcdma.getUarfcn();
            }
            asuLevel = cellSignalStrengthWcdma.getAsuLevel();
            dbm = cellSignalStrengthWcdma.getDbm();
            level = cellSignalStrengthWcdma.getLevel();
            cellId = cellIdentityWcdma.getCid();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                networkMcc = cellIdentityWcdma.getMccString();
                networkMnc = cellIdentityWcdma.getMncString();
            } else {
                networkMcc = String.valueOf(cellIdentityWcdma.getMcc());
                networkMnc = String.valueOf(cellIdentityWcdma.getMnc());
            }
            // WCDMA reports its area code through getLac, which is stored as text like the GSM
            // value.
            lac = String.valueOf(cellIdentityWcdma.getLac());
        }
        // LTE fills the largest set of fields; its quality metrics need API 26 and its bandwidth
        // and string MCC/MNC need API 28.
        if (currentCellInfo instanceof CellInfoLte) {
            cellType = "LTE";
            CellInfoLte cellInfoLte = (CellInfoLte) currentCellInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus = cellInfoLte.getCellConnectionStatus();
            }
            CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
            CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
            // The physical cell id is read without a version check, unlike the channel number just
            // below it.
            pci = cellIdentityLte.getPci();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                arfcn = cellIdentityLte.getEarfcn();
            }
            // cqi, rssnr, rsrp and rsrq share the same API 26 condition, so on older devices all
            // four stay null or keep earlier values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cqi = cellSignalStrengthLte.getCqi();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rssnr = cellSignalStrengthLte.getRssnr();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rsrp = cellSignalStrengthLte.getRsrp();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rsrq = cellSignalStrengthLte.getRsrq();
            }
            // Read without a version check, unlike the GSM timing advance, which needs API 26.
            timingAdvance = cellSignalStrengthLte.getTimingAdvance();
            asuLevel = cellSignalStrengthLte.getAsuLevel();
            dbm = cellSignalStrengthLte.getDbm();
            level = cellSignalStrengthLte.getLevel();
            cellId = cellIdentityLte.getCi();
            // Bandwidth exists only for LTE among the handled types and needs API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bandwidth = cellIdentityLte.getBandwidth();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                networkMcc = cellIdentityLte.getMccString();
                networkMnc = cellIdentityLte.getMncString();
            } else {
                networkMcc = String.valueOf(cellIdentityLte.getMcc());
                networkMnc = String.valueOf(cellIdentityLte.getMnc());
            }
            // LTE has no LAC, so the tracking area code fills the lac field.
            lac = String.valueOf(cellIdentityLte.getTac());
        }

        // Any exception inside the 5G block is swallowed, so fields written before the failure
        // stay written and the rest stay as they were, with no error reaching the caller.
        try {
            // The SDK check comes first, so the CellInfoNr instanceof test runs only on API 29 and
            // up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && currentCellInfo instanceof CellInfoNr) {
                cellType = "5G";
                CellInfoNr cellInfoNr = (CellInfoNr) currentCellInfo;
                cellConnectionStatus = cellInfoNr.getCellConnectionStatus();
                // For NR, getCellIdentity and getCellSignalStrength are declared with base types,
                // so each result is checked with instanceof before the NR-specific getters are
                // used.
                CellIdentity cellIdentityNr =  cellInfoNr.getCellIdentity();
                CellSignalStrength cellSignalStrengthNr = cellInfoNr.getCellSignalStrength();
                // Only MCC/MNC, PCI, NRARFCN and TAC are taken from the NR identity; cellId is not
                // set here.
                if (cellIdentityNr instanceof CellIdentityNr) {
                    CellIdentityNr newCellIdentityNr = (CellIdentityNr) cellIdentityNr;
                    pci = newCellIdentityNr.getPci();
                    arfcn = newCellIdentityNr.getNrarfcn();
                    networkMcc = newCellIdentityNr.getMccString();
                    networkMnc = newCellIdentityNr.getMncString();
                    lac = String.valueOf(newCellIdentityNr.getTac());
                }
                // When the strength object is not an NR one, asuLevel, dbm and level are not
                // updated for this cell.
                if (cellSignalStrengthNr instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr newCellSignalStrengthNr = (CellSignalStrengthNr) cellSignalStrengthNr;
                    csiSinr = newCellSignalStrengthNr.getCsiSinr();
                    csiRsrp = newCellSignalStrengthNr.getCsiRsrp();
                    csiRsrq = newCellSignalStrengthNr.getCsiRsrq();
                    ssSinr = newCellSignalStrengthNr.getSsSinr();
                    ssRsrp = newCellSignalStrengthNr.getSsRsrp();
                    ssRsrq = newCellSignalStrengthNr.getSsRsrq();
                    asuLevel = newCellSignalStrengthNr.getAsuLevel();
                    dbm = newCellSignalStrengthNr.getDbm();
                    level = newCellSignalStrengthNr.getLevel();
                }
            }
        } catch (Exception e) {
            // 5G cell details are best effort; failures are ignored
        }


        // CDMA sets only the signal values and the base station id; networkMcc, networkMnc, lac
        // and arfcn are left untouched.
        if (currentCellInfo instanceof CellInfoCdma) {
            cellType = "CDMA";
            CellInfoCdma cellInfoCdma = (CellInfoCdma) currentCellInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus = cellInfoCdma.getCellConnectionStatus();
            }
            CellIdentityCdma cellIdentityCdma =  cellInfoCdma.getCellIdentity();
            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
            asuLevel = cellSignalStrengthCdma.getAsuLevel();
            dbm = cellSignalStrengthCdma.getDbm();
            level = cellSignalStrengthCdma.getLevel();
            cellId = cellIdentityCdma.getBasestationId();
        }

    }

    /**
     * Copies device, SIM, location and operator fields from a BaseMetric, overwriting any current
     * values, and stamps dateTimeOfMeasurement with the current time. Call it after
     * updateFromCellInfo, because registered decides whether the capability group is copied.
     * Cell-specific values such as networkMcc, cellType and the signal fields are not touched
     * here. A null record throws a NullPointerException on the first field read.
     */
    public void updateFromRecord(BaseMetric lastMetricRecord) {
        mobileClientId = lastMetricRecord.mobileClientId;
        anonymize = lastMetricRecord.anonymize;
        sdkOrigin = lastMetricRecord.sdkOrigin;
        // Uses the wall clock at copy time, not any time stored in the record, and integer
        // division drops the milliseconds, so 12345999 ms becomes "12345".
        dateTimeOfMeasurement = String.valueOf(System.currentTimeMillis() / 1000L);
        simMnc = lastMetricRecord.simMNC;
        simMcc = lastMetricRecord.simMCC;
        latitude = lastMetricRecord.latitude;
        longitude = lastMetricRecord.longitude;
        gpsAccuracy = lastMetricRecord.gpsAccuracy;
        deviceBrand = lastMetricRecord.deviceBrand;
        deviceModel = lastMetricRecord.deviceModel;
        deviceVersion = lastMetricRecord.deviceVersion;
        carrierName = lastMetricRecord.carrierName;
        os = lastMetricRecord.os;
        osVersion = lastMetricRecord.osVersion;
        secondarySimMcc = lastMetricRecord.secondarySimMCC;
        secondarySimMnc = lastMetricRecord.secondarySimMNC;
        secondaryCarrierName = lastMetricRecord.secondaryCarrierName;
        // The record's numberOfSimSlots feeds simSlots, which is serialized as "simSlots".
        simSlots = lastMetricRecord.numberOfSimSlots;
        dataSlotNumber = lastMetricRecord.dataSlotNumber;
        advertisingId = lastMetricRecord.advertisingId;
        sdkVersionNumber = lastMetricRecord.sdkVersionNumber;
        // Network capability details are only taken over for the registered cell
        if (registered) {
            // registered here is whatever the last updateFromCellInfo call set, false on a new
            // object, so calling this method before applying a cell skips the whole group and
            // leaves it null.
            dcNrRestricted = lastMetricRecord.isDcNrRestricted;
            nrAvailable = lastMetricRecord.isNrAvailable;
            enDcAvailable = lastMetricRecord.isEnDcAvailable;
            nrState = lastMetricRecord.nrState;
            nrFrequencyRange = lastMetricRecord.nrFrequencyRange;
            usingCarrierAggregation = lastMetricRecord.isUsingCarrierAggregation;
            vopsSupport = lastMetricRecord.vopsSupport;
            cellBandwidths = lastMetricRecord.cellBandwidths;
            additionalPlmns = lastMetricRecord.additionalPlmns;
        }
        // The altitude and speed fields are copied outside the registered check, so every cell row
        // carries the same location data.
        altitude = lastMetricRecord.altitude;
        locationSpeed = lastMetricRecord.locationSpeed;
        locationSpeedAccuracy = lastMetricRecord.locationSpeedAccuracy;
        locationAge = lastMetricRecord.locationAge;
        networkOperatorName = lastMetricRecord.networkOperatorName;
        // Copied as a primitive int, so a record without a value yields 0.
        stateDuringMeasurement = lastMetricRecord.stateDuringMeasurement;
        overrideNetworkType = lastMetricRecord.overrideNetworkType;
    }

    /**
     * Used by equals so that a subclass can override it to refuse equality with a plain
     * CellInfoMetric, which keeps equals symmetric across the hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CellInfoMetric;
    }

    public Integer getRssi() {
        return rssi;
    }

    /**
     * Returns this for chaining; updateFromRecord overwrites the value again.
     */
    public CellInfoMetric setGpsAccuracy(double gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
        return this;
    }

    public CellInfoMetric setLocationSpeedAccuracy(Float locationSpeedAccuracy) {
        this.locationSpeedAccuracy = locationSpeedAccuracy;
        return this;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public Integer getRssnr() {
        return rssnr;
    }

    /**
     * Returns the value stored in ageMillis, which holds seconds, for example 5 for a cell
     * timestamped five seconds before the call.
     */
    public long getAgeMillis() {
        return ageMillis;
    }

    /**
     * The latitude and longitude setters return this; both values are replaced by the next
     * updateFromRecord call.
     */
    public CellInfoMetric setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public String getSdkOrigin() {
        return sdkOrigin;
    }

    public double getAltitude() {
        return altitude;
    }

    public CellInfoMetric setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public String getSdkVersionNumber() {
        return sdkVersionNumber;
    }

    public Boolean getAnonymize() {
        return anonymize;
    }

    public String getSecondaryCarrierName() {
        return secondaryCarrierName;
    }

    public Integer getArfcn() {
        return arfcn;
    }

    public String getSecondarySimMcc() {
        return secondarySimMcc;
    }

    public Integer getAsuLevel() {
        return asuLevel;
    }

    public String getSecondarySimMnc() {
        return secondarySimMnc;
    }

    public Integer getBandwidth() {
        return bandwidth;
    }

    public String getSimMcc() {
        return simMcc;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getSimMnc() {
        return simMnc;
    }

    public String getCellBandwidths() {
        return cellBandwidths;
    }

    public Integer getSsRsrp() {
        return ssRsrp;
    }

    public int getCellConnectionStatus() {
        return cellConnectionStatus;
    }

    public Integer getSsRsrq() {
        return ssRsrq;
    }

    public Integer getCellId() {
        return cellId;
    }

    public Integer getSsSinr() {
        return ssSinr;
    }

    public String getCellType() {
        return cellType;
    }

    public int getStateDuringMeasurement() {
        return stateDuringMeasurement;
    }

    public Integer getCqi() {
        return cqi;
    }

    public Integer getTimingAdvance() {
        return timingAdvance;
    }

    public Integer getCsiRsrp() {
        return csiRsrp;
    }

    public Integer getVopsSupport() {
        return vopsSupport;
    }

    public Integer getCsiRsrq() {
        return csiRsrq;
    }

    public Integer getWcdmaEcNo() {
        return wcdmaEcNo;
    }

    public Integer getCsiSinr() {
        return csiSinr;
    }

    public int getDataSlotNumber() {
        return dataSlotNumber;
    }

    public String getDateTimeOfMeasurement() {
        return dateTimeOfMeasurement;
    }

    public Integer getDbm() {
        return dbm;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public double getGpsAccuracy() {
        return gpsAccuracy;
    }

    public long getMeasurementId() {
        return measurementId;
    }

    public Boolean getDcNrRestricted() {
        return dcNrRestricted;
    }

    /**
     * Compares measurementId first and then each field in turn, returning false at the first
     * difference. Boxed and String fields go through null-safe equals, primitives through != and
     * doubles through Double.compare. Since dateTimeOfMeasurement and ageMillis are included, two
     * readings of the same cell taken a second apart are not equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CellInfoMetric)) return false;
        final CellInfoMetric other = (CellInfoMetric) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // can refuse the comparison even when the instanceof check has passed.
        if (!other.canEqual((Object) this)) return false;
        // Cheap primitive comparison placed first, so objects with different ids are rejected
        // before any string work.
        if (this.getMeasurementId() != other.getMeasurementId()) return false;
        final Object this$mobileClientId = this.getMobileClientId();
        final Object other$mobileClientId = other.getMobileClientId();
        // Two nulls count as equal here; a null on only one side makes the objects unequal.
        if (this$mobileClientId == null ? other$mobileClientId != null : !this$mobileClientId.equals(other$mobileClientId))
            return false;
        final Object this$measurementSequenceId = this.getMeasurementSequenceId();
        final Object other$measurementSequenceId = other.getMeasurementSequenceId();
        if (this$measurementSequenceId == null ? other$measurementSequenceId != null : !this$measurementSequenceId.equals(other$measurementSequenceId))
            return false;
        final Object this$sdkOrigin = this.getSdkOrigin();
        final Object other$sdkOrigin = other.getSdkOrigin();
        if (this$sdkOrigin == null ? other$sdkOrigin != null : !this$sdkOrigin.equals(other$sdkOrigin))
            return false;
        if (this.isRegistered() != other.isRegistered()) return false;
        final Object this$dateTimeOfMeasurement = this.getDateTimeOfMeasurement();
        final Object other$dateTimeOfMeasurement = other.getDateTimeOfMeasurement();
        if (this$dateTimeOfMeasurement == null ? other$dateTimeOfMeasurement != null : !this$dateTimeOfMeasurement.equals(other$dateTimeOfMeasurement))
            return false;
        final Object this$simMCC = this.getSimMcc();
        final Object other$simMCC = other.getSimMcc();
        if (this$simMCC == null ? other$simMCC != null : !this$simMCC.equals(other$simMCC))
            return false;
        final Object this$simMNC = this.getSimMnc();
        final Object other$simMNC = other.getSimMnc();
        if (this$simMNC == null ? other$simMNC != null : !this$simMNC.equals(other$simMNC))
            return false;
        final Object this$secondarySimMCC = this.getSecondarySimMcc();
        final Object other$secondarySimMCC = other.getSecondarySimMcc();
        if (this$secondarySimMCC == null ? other$secondarySimMCC != null : !this$secondarySimMCC.equals(other$secondarySimMCC))
            return false;
        final Object this$secondarySimMNC = this.getSecondarySimMnc();
        final Object other$secondarySimMNC = other.getSecondarySimMnc();
        if (this$secondarySimMNC == null ? other$secondarySimMNC != null : !this$secondarySimMNC.equals(other$secondarySimMNC))
            return false;
        if (this.getSimSlots() != other.getSimSlots()) return false;
        if (this.getDataSlotNumber() != other.getDataSlotNumber()) return false;
        final Object this$networkMCC = this.getNetworkMcc();
        final Object other$networkMCC = other.getNetworkMcc();
        if (this$networkMCC == null ? other$networkMCC != null : !this$networkMCC.equals(other$networkMCC))
            return false;
        final Object this$networkMNC = this.getNetworkMnc();
        final Object other$networkMNC = other.getNetworkMnc();
        if (this$networkMNC == null ? other$networkMNC != null : !this$networkMNC.equals(other$networkMNC))
            return false;
        // Double.compare matches the doubleToLongBits hashing in hashCode, so NaN values are equal
        // and 0.0 and -0.0 are not, keeping equals and hashCode consistent.
        if (Double.compare(this.getLatitude(), other.getLatitude()) != 0) return false;
        if (Double.compare(this.getLongitude(), other.getLongitude()) != 0) return false;
        if (Double.compare(this.getGpsAccuracy(), other.getGpsAccuracy()) != 0) return false;
        final Object this$deviceBrand = this.getDeviceBrand();
        final Object other$deviceBrand = other.getDeviceBrand();
        if (this$deviceBrand == null ? other$deviceBrand != null : !this$deviceBrand.equals(other$deviceBrand))
            return false;
        final Object this$deviceModel = this.getDeviceModel();
        final Object other$deviceModel = other.getDeviceModel();
        if (this$deviceModel == null ? other$deviceModel != null : !this$deviceModel.equals(other$deviceModel))
            return false;
        final Object this$deviceVersion = this.getDeviceVersion();
        final Object other$deviceVersion = other.getDeviceVersion();
        if (this$deviceVersion == null ? other$deviceVersion != null : !this$deviceVersion.equals(other$deviceVersion))
            return false;
        final Object this$carrierName = this.getCarrierName();
        final Object other$carrierName = other.getCarrierName();
        if (this$carrierName == null ? other$carrierName != null : !this$carrierName.equals(other$carrierName))
            return false;
        final Object this$secondaryCarrierName = this.getSecondaryCarrierName();
        final Object other$secondaryCarrierName = other.getSecondaryCarrierName();
        if (this$secondaryCarrierName == null ? other$secondaryCarrierName != null : !this$secondaryCarrierName.equals(other$secondaryCarrierName))
            return false;
        final Object this$os = this.getOs();
        final Object other$os = other.getOs();
        if (this$os == null ? other$os != null : !this$os.equals(other$os)) return false;
        final Object this$osVersion = this.getOsVersion();
        final Object other$osVersion = other.getOsVersion();
        if (this$osVersion == null ? other$osVersion != null : !this$osVersion.equals(other$osVersion))
            return false;
        // The primitive int status is compared directly, and 0 is a normal value here rather than
        // an absent one.
        if (this.getCellConnectionStatus() != other.getCellConnectionStatus()) return false;
        final Object this$cellType = this.getCellType();
        final Object other$cellType = other.getCellType();
        if (this$cellType == null ? other$cellType != null : !this$cellType.equals(other$cellType))
            return false;
        // The age in seconds takes part in equality, so the same cell read at a later moment
        // usually compares unequal.
        if (this.getAgeMillis() != other.getAgeMillis()) return false;
        final Object this$bandwidth = this.getBandwidth();
        final Object other$bandwidth = other.getBandwidth();
        if (this$bandwidth == null ? other$bandwidth != null : !this$bandwidth.equals(other$bandwidth))
            return false;
        final Object this$cellId = this.getCellId();
        final Object other$cellId = other.getCellId();
        if (this$cellId == null ? other$cellId != null : !this$cellId.equals(other$cellId))
            return false;
        final Object this$arfc = this.getArfcn();
        final Object other$arfc = other.getArfcn();
        if (this$arfc == null ? other$arfc != null : !this$arfc.equals(other$arfc))
            return false;
        final Object this$pci = this.getPci();
        final Object other$pci = other.getPci();
        if (this$pci == null ? other$pci != null : !this$pci.equals(other$pci))
            return false;
        final Object this$lac = this.getLac();
        final Object other$lac = other.getLac();
        if (this$lac == null ? other$lac != null : !this$lac.equals(other$lac))
            return false;
        final Object this$asuLevel = this.getAsuLevel();
        final Object other$asuLevel = other.getAsuLevel();
        if (this$asuLevel == null ? other$asuLevel != null : !this$asuLevel.equals(other$asuLevel))
            return false;
        final Object this$dbm = this.getDbm();
        final Object other$dbm = other.getDbm();
        if (this$dbm == null ? other$dbm != null : !this$dbm.equals(other$dbm)) return false;
        final Object this$cqi = this.getCqi();
        final Object other$cqi = other.getCqi();
        if (this$cqi == null ? other$cqi != null : !this$cqi.equals(other$cqi))
            return false;
        final Object this$level = this.getLevel();
        final Object other$level = other.getLevel();
        if (this$level == null ? other$level != null : !this$level.equals(other$level))
            return false;
        final Object this$rsrp = this.getRsrp();
        final Object other$rsrp = other.getRsrp();
        if (this$rsrp == null ? other$rsrp != null : !this$rsrp.equals(other$rsrp))
            return false;
        final Object this$rsrq = this.getRsrq();
        final Object other$rsrq = other.getRsrq();
        if (this$rsrq == null ? other$rsrq != null : !this$rsrq.equals(other$rsrq))
            return false;
        final Object this$rssi = this.getRssi();
        final Object other$rssi = other.getRssi();
        if (this$rssi == null ? other$rssi != null : !this$rssi.equals(other$rssi))
            return false;
        final Object this$rssnr = this.getRssnr();
        final Object other$rssnr = other.getRssnr();
        if (this$rssnr == null ? other$rssnr != null : !this$rssnr.equals(other$rssnr))
            return false;
        final Object this$csiRsrp = this.getCsiRsrp();
        final Object other$csiRsrp = other.getCsiRsrp();
        if (this$csiRsrp == null ? other$csiRsrp != null : !this$csiRsrp.equals(other$csiRsrp))
            return false;
        final Object this$csiSinr = this.getCsiSinr();
        final Object other$csiSinr = other.getCsiSinr();
        if (this$csiSinr == null ? other$csiSinr != null : !this$csiSinr.equals(other$csiSinr))
            return false;
        final Object this$csiRsrq = this.getCsiRsrq();
        final Object other$csiRsrq = other.getCsiRsrq();
        if (this$csiRsrq == null ? other$csiRsrq != null : !this$csiRsrq.equals(other$csiRsrq))
            return false;
        final Object this$ssRsrp = this.getSsRsrp();
        final Object other$ssRsrp = other.getSsRsrp();
        if (this$ssRsrp == null ? other$ssRsrp != null : !this$ssRsrp.equals(other$ssRsrp))
            return false;
        final Object this$ssRsrq = this.getSsRsrq();
        final Object other$ssRsrq = other.getSsRsrq();
        if (this$ssRsrq == null ? other$ssRsrq != null : !this$ssRsrq.equals(other$ssRsrq))
            return false;
        final Object this$ssSinr = this.getSsSinr();
        final Object other$ssSinr = other.getSsSinr();
        if (this$ssSinr == null ? other$ssSinr != null : !this$ssSinr.equals(other$ssSinr))
            return false;
        final Object this$timingAdvance = this.getTimingAdvance();
        final Object other$timingAdvance = other.getTimingAdvance();
        if (this$timingAdvance == null ? other$timingAdvance != null : !this$timingAdvance.equals(other$timingAdvance))
            return false;
        final Object this$dcNrRestricted = this.getDcNrRestricted();
        final Object other$dcNrRestricted = other.getDcNrRestricted();
        if (this$dcNrRestricted == null ? other$dcNrRestricted != null : !this$dcNrRestricted.equals(other$dcNrRestricted))
            return false;
        final Object this$nrAvailable = this.getNrAvailable();
        final Object other$nrAvailable = other.getNrAvailable();
        if (this$nrAvailable == null ? other$nrAvailable != null : !this$nrAvailable.equals(other$nrAvailable))
            return false;
        final Object this$enDcAvailable = this.getEnDcAvailable();
        final Object other$enDcAvailable = other.getEnDcAvailable();
        if (this$enDcAvailable == null ? other$enDcAvailable != null : !this$enDcAvailable.equals(other$enDcAvailable))
            return false;
        final Object this$nrState = this.getNrState();
        final Object other$nrState = other.getNrState();
        if (this$nrState == null ? other$nrState != null : !this$nrState.equals(other$nrState))
            return false;
        final Object this$nrFrequencyRange = this.getNrFrequencyRange();
        final Object other$nrFrequencyRange = other.getNrFrequencyRange();
        if (this$nrFrequencyRange == null ? other$nrFrequencyRange != null : !this$nrFrequencyRange.equals(other$nrFrequencyRange))
            return false;
        final Object this$usingCarrierAggregation = this.getUsingCarrierAggregation();
        final Object other$usingCarrierAggregation = other.getUsingCarrierAggregation();
        if (this$usingCarrierAggregation == null ? other$usingCarrierAggregation != null : !this$usingCarrierAggregation.equals(other$usingCarrierAggregation))
            return false;
        final Object this$vopsSupport = this.getVopsSupport();
        final Object other$vopsSupport = other.getVopsSupport();
        if (this$vopsSupport == null ? other$vopsSupport != null : !this$vopsSupport.equals(other$vopsSupport))
            return false;
        final Object this$cellBandwidths = this.getCellBandwidths();
        final Object other$cellBandwidths = other.getCellBandwidths();
        if (this$cellBandwidths == null ? other$cellBandwidths != null : !this$cellBandwidths.equals(other$cellBandwidths))
            return false;
        final Object this$additionalPlmns = this.getAdditionalPlmns();
        final Object other$additionalPlmns = other.getAdditionalPlmns();
        if (this$additionalPlmns == null ? other$additionalPlmns != null : !this$additionalPlmns.equals(other$additionalPlmns))
            return false;
        if (Double.compare(this.getAltitude(), other.getAltitude()) != 0) return false;
        final Object this$locationSpeed = this.getLocationSpeed();
        final Object other$locationSpeed = other.getLocationSpeed();
        if (this$locationSpeed == null ? other$locationSpeed != null : !this$locationSpeed.equals(other$locationSpeed))
            return false;
        final Object this$locationSpeedAccuracy = this.getLocationSpeedAccuracy();
        final Object other$locationSpeedAccuracy = other.getLocationSpeedAccuracy();
        if (this$locationSpeedAccuracy == null ? other$locationSpeedAccuracy != null : !this$locationSpeedAccuracy.equals(other$locationSpeedAccuracy))
            return false;
        if (this.getLocationAge() != other.getLocationAge()) return false;
        final Object this$sdkVersionNumber = this.getSdkVersionNumber();
        final Object other$sdkVersionNumber = other.getSdkVersionNumber();
        if (this$sdkVersionNumber == null ? other$sdkVersionNumber != null : !this$sdkVersionNumber.equals(other$sdkVersionNumber))
            return false;
        final Object this$advertisingId = this.getAdvertisingId();
        final Object other$advertisingId = other.getAdvertisingId();
        if (this$advertisingId == null ? other$advertisingId != null : !this$advertisingId.equals(other$advertisingId))
            return false;
        final Object this$WcdmaEcNo = this.getWcdmaEcNo();
        final Object other$WcdmaEcNo = other.getWcdmaEcNo();
        if (this$WcdmaEcNo == null ? other$WcdmaEcNo != null : !this$WcdmaEcNo.equals(other$WcdmaEcNo))
            return false;
        final Object this$networkOperatorName = this.getNetworkOperatorName();
        final Object other$networkOperatorName = other.getNetworkOperatorName();
        if (this$networkOperatorName == null ? other$networkOperatorName != null : !this$networkOperatorName.equals(other$networkOperatorName))
            return false;
        if (this.getStateDuringMeasurement() != other.getStateDuringMeasurement()) return false;
        final Object this$overrideNetworkType = this.getOverrideNetworkType();
        final Object other$overrideNetworkType = other.getOverrideNetworkType();
        if (this$overrideNetworkType == null ? other$overrideNetworkType != null : !this$overrideNetworkType.equals(other$overrideNetworkType))
            return false;
        final Object this$anonymize = this.getAnonymize();
        final Object other$anonymize = other.getAnonymize();
        if (this$anonymize == null ? other$anonymize != null : !this$anonymize.equals(other$anonymize))
            return false;
        // The unexposed sending flag is compared last, so two otherwise identical rows differ only
        // by their send state.
        if (this.isSending() != other.isSending()) return false;
        return true;
    }

    /**
     * Mixes the same fields that equals compares, in the same order, so equal objects always get
     * equal hashes. Each step multiplies the running value by 59 and adds the field's hash. Null
     * fields add 43, booleans add 79 for true and 97 for false, and longs and doubles are folded
     * to an int first. The int arithmetic wraps silently on overflow.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $id = this.getMeasurementId();
        // Folds the 64-bit id by XORing its high half into its low half before the int cast; for
        // id 1 this gives 1, so result becomes 1 * 59 + 1 = 60.
        result = result * PRIME + (int) ($id >>> 32 ^ $id);
        final Object $mobileClientId = this.getMobileClientId();
        // Continuing the example, a null mobileClientId gives 60 * 59 + 43 = 3583.
        result = result * PRIME + ($mobileClientId == null ? 43 : $mobileClientId.hashCode());
        final Object $measurementSequenceId = this.getMeasurementSequenceId();
        result = result * PRIME + ($measurementSequenceId == null ? 43 : $measurementSequenceId.hashCode());
        final Object $sdkOrigin = this.getSdkOrigin();
        result = result * PRIME + ($sdkOrigin == null ? 43 : $sdkOrigin.hashCode());
        // Booleans contribute 79 or 97 instead of 1 or 0, so true and false shift the hash by
        // different amounts.
        result = result * PRIME + (this.isRegistered() ? 79 : 97);
        final Object $dateTimeOfMeasurement = this.getDateTimeOfMeasurement();
        result = result * PRIME + ($dateTimeOfMeasurement == null ? 43 : $dateTimeOfMeasurement.hashCode());
        final Object $simMCC = this.getSimMcc();
        result = result * PRIME + ($simMCC == null ? 43 : $simMCC.hashCode());
        final Object $simMNC = this.getSimMnc();
        result = result * PRIME + ($simMNC == null ? 43 : $simMNC.hashCode());
        final Object $secondarySimMCC = this.getSecondarySimMcc();
        result = result * PRIME + ($secondarySimMCC == null ? 43 : $secondarySimMCC.hashCode());
        final Object $secondarySimMNC = this.getSecondarySimMnc();
        result = result * PRIME + ($secondarySimMNC == null ? 43 : $secondarySimMNC.hashCode());
        result = result * PRIME + this.getSimSlots();
        result = result * PRIME + this.getDataSlotNumber();
        final Object $networkMCC = this.getNetworkMcc();
        result = result * PRIME + ($networkMCC == null ? 43 : $networkMCC.hashCode());
        final Object $networkMNC = this.getNetworkMnc();
        result = result * PRIME + ($networkMNC == null ? 43 : $networkMNC.hashCode());
        // Hashing the raw bits of the double matches the bit-based equality of Double.compare, so
        // NaN hashes the same on both sides.
        final long $latitude = Double.doubleToLongBits(this.getLatitude());
        result = result * PRIME + (int) ($latitude >>> 32 ^ $latitude);
        final long $longitude = Double.doubleToLongBits(this.getLongitude());
        result = result * PRIME + (int) ($longitude >>> 32 ^ $longitude);
        final long $gpsAccuracy = Double.doubleToLongBits(this.getGpsAccuracy());
        result = result * PRIME + (int) ($gpsAccuracy >>> 32 ^ $gpsAccuracy);
        final Object $deviceBrand = this.getDeviceBrand();
        result = result * PRIME + ($deviceBrand == null ? 43 : $deviceBrand.hashCode());
        final Object $deviceModel = this.getDeviceModel();
        result = result * PRIME + ($deviceModel == null ? 43 : $deviceModel.hashCode());
        final Object $deviceVersion = this.getDeviceVersion();
        result = result * PRIME + ($deviceVersion == null ? 43 : $deviceVersion.hashCode());
        final Object $carrierName = this.getCarrierName();
        result = result * PRIME + ($carrierName == null ? 43 : $carrierName.hashCode());
        final Object $secondaryCarrierName = this.getSecondaryCarrierName();
        result = result * PRIME + ($secondaryCarrierName == null ? 43 : $secondaryCarrierName.hashCode());
        final Object $os = this.getOs();
        result = result * PRIME + ($os == null ? 43 : $os.hashCode());
        final Object $osVersion = this.getOsVersion();
        result = result * PRIME + ($osVersion == null ? 43 : $osVersion.hashCode());
        result = result * PRIME + this.getCellConnectionStatus();
        final Object $cellType = this.getCellType();
        result = result * PRIME + ($cellType == null ? 43 : $cellType.hashCode());
        final long $ageMillis = this.getAgeMillis();
        // ageMillis is a long, so it is folded like the id.
        result = result * PRIME + (int) ($ageMillis >>> 32 ^ $ageMillis);
        final Object $bandwidth = this.getBandwidth();
        result = result * PRIME + ($bandwidth == null ? 43 : $bandwidth.hashCode());
        final Object $cellId = this.getCellId();
        result = result * PRIME + ($cellId == null ? 43 : $cellId.hashCode());
        final Object $arfc = this.getArfcn();
        result = result * PRIME + ($arfc == null ? 43 : $arfc.hashCode());
        final Object $pci = this.getPci();
        result = result * PRIME + ($pci == null ? 43 : $pci.hashCode());
        final Object $lac = this.getLac();
        result = result * PRIME + ($lac == null ? 43 : $lac.hashCode());
        final Object $asuLevel = this.getAsuLevel();
        result = result * PRIME + ($asuLevel == null ? 43 : $asuLevel.hashCode());
        final Object $dbm = this.getDbm();
        result = result * PRIME + ($dbm == null ? 43 : $dbm.hashCode());
        final Object $cqi = this.getCqi();
        result = result * PRIME + ($cqi == null ? 43 : $cqi.hashCode());
        final Object $level = this.getLevel();
        result = result * PRIME + ($level == null ? 43 : $level.hashCode());
        final Object $rsrp = this.getRsrp();
        result = result * PRIME + ($rsrp == null ? 43 : $rsrp.hashCode());
        final Object $rsrq = this.getRsrq();
        result = result * PRIME + ($rsrq == null ? 43 : $rsrq.hashCode());
        final Object $rssi = this.getRssi();
        result = result * PRIME + ($rssi == null ? 43 : $rssi.hashCode());
        final Object $rssnr = this.getRssnr();
        result = result * PRIME + ($rssnr == null ? 43 : $rssnr.hashCode());
        final Object $csiRsrp = this.getCsiRsrp();
        result = result * PRIME + ($csiRsrp == null ? 43 : $csiRsrp.hashCode());
        final Object $csiSinr = this.getCsiSinr();
        result = result * PRIME + ($csiSinr == null ? 43 : $csiSinr.hashCode());
        final Object $csiRsrq = this.getCsiRsrq();
        result = result * PRIME + ($csiRsrq == null ? 43 : $csiRsrq.hashCode());
        final Object $ssRsrp = this.getSsRsrp();
        result = result * PRIME + ($ssRsrp == null ? 43 : $ssRsrp.hashCode());
        final Object $ssRsrq = this.getSsRsrq();
        result = result * PRIME + ($ssRsrq == null ? 43 : $ssRsrq.hashCode());
        final Object $ssSinr = this.getSsSinr();
        result = result * PRIME + ($ssSinr == null ? 43 : $ssSinr.hashCode());
        final Object $timingAdvance = this.getTimingAdvance();
        result = result * PRIME + ($timingAdvance == null ? 43 : $timingAdvance.hashCode());
        final Object $dcNrRestricted = this.getDcNrRestricted();
        result = result * PRIME + ($dcNrRestricted == null ? 43 : $dcNrRestricted.hashCode());
        final Object $nrAvailable = this.getNrAvailable();
        result = result * PRIME + ($nrAvailable == null ? 43 : $nrAvailable.hashCode());
        final Object $enDcAvailable = this.getEnDcAvailable();
        result = result * PRIME + ($enDcAvailable == null ? 43 : $enDcAvailable.hashCode());
        final Object $nrState = this.getNrState();
        result = result * PRIME + ($nrState == null ? 43 : $nrState.hashCode());
        final Object $nrFrequencyRange = this.getNrFrequencyRange();
        result = result * PRIME + ($nrFrequencyRange == null ? 43 : $nrFrequencyRange.hashCode());
        final Object $usingCarrierAggregation = this.getUsingCarrierAggregation();
        result = result * PRIME + ($usingCarrierAggregation == null ? 43 : $usingCarrierAggregation.hashCode());
        final Object $vopsSupport = this.getVopsSupport();
        result = result * PRIME + ($vopsSupport == null ? 43 : $vopsSupport.hashCode());
        final Object $cellBandwidths = this.getCellBandwidths();
        result = result * PRIME + ($cellBandwidths == null ? 43 : $cellBandwidths.hashCode());
        final Object $additionalPlmns = this.getAdditionalPlmns();
        result = result * PRIME + ($additionalPlmns == null ? 43 : $additionalPlmns.hashCode());
        final long $altitude = Double.doubleToLongBits(this.getAltitude());
        result = result * PRIME + (int) ($altitude >>> 32 ^ $altitude);
        final Object $locationSpeed = this.getLocationSpeed();
        result = result * PRIME + ($locationSpeed == null ? 43 : $locationSpeed.hashCode());
        final Object $locationSpeedAccuracy = this.getLocationSpeedAccuracy();
        result = result * PRIME + ($locationSpeedAccuracy == null ? 43 : $locationSpeedAccuracy.hashCode());
        // Primitive ints are added directly, so a locationAge of 0 contributes 0 at this step.
        result = result * PRIME + this.getLocationAge();
        final Object $sdkVersionNumber = this.getSdkVersionNumber();
        result = result * PRIME + ($sdkVersionNumber == null ? 43 : $sdkVersionNumber.hashCode());
        final Object $advertisingId = this.getAdvertisingId();
        result = result * PRIME + ($advertisingId == null ? 43 : $advertisingId.hashCode());
        final Object $WcdmaEcNo = this.getWcdmaEcNo();
        result = result * PRIME + ($WcdmaEcNo == null ? 43 : $WcdmaEcNo.hashCode());
        final Object $networkOperatorName = this.getNetworkOperatorName();
        result = result * PRIME + ($networkOperatorName == null ? 43 : $networkOperatorName.hashCode());
        result = result * PRIME + this.getStateDuringMeasurement();
        final Object $overrideNetworkType = this.getOverrideNetworkType();
        result = result * PRIME + ($overrideNetworkType == null ? 43 : $overrideNetworkType.hashCode());
        final Object $anonymize = this.getAnonymize();
        result = result * PRIME + ($anonymize == null ? 43 : $anonymize.hashCode());
        // Because sending is part of the hash, flipping it moves the object to a different hash
        // bucket.
        result = result * PRIME + (this.isSending() ? 79 : 97);
        return result;
    }

    /**
     * Prints every field, but some labels differ from both the Java names and the JSON keys (id,
     * numberOfSimSlots, dataSimSlotNumber, arfc, age), so log lines cannot be matched directly
     * against serialized output.
     */
    public String toString() {
        return "CellInfoMetric(id=" + this.getMeasurementId() + ", mobileClientId=" + this.getMobileClientId() + ", measurementSequenceId=" + this.getMeasurementSequenceId() + ", sdkOrigin=" + this.getSdkOrigin() + ", isRegistered=" + this.isRegistered() + ", dateTimeOfMeasurement=" + this.getDateTimeOfMeasurement() + ", simMCC=" + this.getSimMcc() + ", simMNC=" + this.getSimMnc() + ", secondarySimMCC=" + this.getSecondarySimMcc() + ", secondarySimMNC=" + this.getSecondarySimMnc() + ", numberOfSimSlots=" + this.getSimSlots() + ", dataSimSlotNumber=" + this.getDataSlotNumber() + ", networkMCC=" + this.getNetworkMcc() + ", networkMNC=" + this.getNetworkMnc() + ", latitude=" + this.getLatitude() + ", longitude=" + this.getLongitude() + ", gpsAccuracy=" + this.getGpsAccuracy() + ", deviceBrand=" + this.getDeviceBrand() + ", deviceModel=" + this.getDeviceModel() + ", deviceVersion=" + this.getDeviceVersion() + ", carrierName=" + this.getCarrierName() + ", secondaryCarrierName=" + this.getSecondaryCarrierName() + ", os=" + this.getOs() + ", osVersion=" + this.getOsVersion() + ", cellConnectionStatus=" + this.getCellConnectionStatus() + ", cellType=" + this.getCellType() + ", age=" + this.getAgeMillis() + ", bandwidth=" + this.getBandwidth() + ", cellId=" + this.getCellId() + ", arfc=" + this.getArfcn() + ", pci=" + this.getPci() + ", lac=" + this.getLac() + ", asuLevel=" + this.getAsuLevel() + ", dbm=" + this.getDbm() + ", cqi=" + this.getCqi() + ", level=" + this.getLevel() + ", rsrp=" + this.getRsrp() + ", rsrq=" + this.getRsrq() + ", rssi=" + this.getRssi() + ", rssnr=" + this.getRssnr() + ", csiRsrp=" + this.getCsiRsrp() + ", csiSinr=" + this.getCsiSinr() + ", csiRsrq=" + this.getCsiRsrq() + ", ssRsrp=" + this.getSsRsrp() + ", ssRsrq=" + this.getSsRsrq() + ", ssSinr=" + this.getSsSinr() + ", timingAdvance=" + this.getTimingAdvance() + ", isDcNrRestricted=" + this.getDcNrRestricted() + ", isNrAvailable=" + this.getNrAvailable() + ", isEnDcAvailable=" + this.getEnDcAvailable() + ", nrState=" + this.getNrState() + ", nrFrequencyRange=" + this.getNrFrequencyRange() + ", isUsingCarrierAggregation=" + this.getUsingCarrierAggregation() + ", vopsSupport=" + this.getVopsSupport() + ", cellBandwidths=" + this.getCellBandwidths() + ", additionalPlmns=" + this.getAdditionalPlmns() + ", altitude=" + this.getAltitude() + ", locationSpeed=" + this.getLocationSpeed() + ", locationSpeedAccuracy=" + this.getLocationSpeedAccuracy() + ", locationAge=" + this.getLocationAge() + ", sdkVersionNumber=" + this.getSdkVersionNumber() + ", advertisingId=" + this.getAdvertisingId() + ", wcdmaEcNo=" + this.getWcdmaEcNo() + ", networkOperatorName=" + this.getNetworkOperatorName() + ", stateDuringMeasurement=" + this.getStateDuringMeasurement() + ", overrideNetworkType=" + this.getOverrideNetworkType() + ", anonymize=" + this.getAnonymize() + ", isSending=" + this.isSending() + ")";
    }
}
