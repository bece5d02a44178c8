/*
 * Holds one SIM subscription's identity and status, built either from a platform SubscriptionInfo
 * or from a per-slot telephony source. Package-visible fields for the default flags, device id,
 * allocation code, subscriber id and its prefix are filled in later by DualSimMonitor. Entries
 * serialize to JSON for metadata and debug output, and compare by value on every field except the
 * timestamp, which lets DualSimMonitor detect changes between refreshes.
 */
package com.tm.sim;

import android.telephony.SubscriptionInfo;

import com.tm.connectivity.SystemStats;
import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

/**
 * Container class for the SIM slot specific info
 */
public class SimInfo {

    private String carrierName = "";
    private String displayName = "";
    private String countryIso = "";
    /**
     * -1 marks a value that was never set, whereas parseMcc and parseMnc give 0 for an operator
     * string they cannot parse.
     */
    private int mcc = -1;
    private int mnc = -1;
    private int dataRoaming = -1;
    int simSlotIndex = -1;
    int subscriptionId = -1;
    boolean defaultVoice = false;
    boolean defaultData = false;
    String deviceId = "";
    String tac = "";
    /**
     * Left out of equals and hashCode, so two reads of an unchanged SIM still compare equal.
     */
    private long timestamp = -1;
    String imsi = "";
    String imsiPrefix = "";
    private String iccId= "";
    private boolean embedded = false;

    /**
     * Used when no source data is available; every field keeps its default of -1, an empty string
     * or false.
     */
    private SimInfo() {
    }

    /**
     * Stores the arguments as given with no null checks, so string fields can be null; equals,
     * hashCode and toDebugString allow for that.
     */
    public SimInfo(long timestamp, String carrierName, String countryIso, int dataRoaming, String displayName, int mcc, int mnc, int simSlotIndex, int subscriptionId, final boolean embedded, String iccId) {
        this.timestamp = timestamp;
        this.carrierName = carrierName;
        this.countryIso = countryIso;
        this.dataRoaming = dataRoaming;
        this.displayName = displayName;
        this.mcc = mcc;
        this.mnc = mnc;
        this.simSlotIndex = simSlotIndex;
        this.subscriptionId = subscriptionId;
        this.embedded = embedded;
        this.iccId = iccId;
    }

    /**
     * Returns an empty default entry at SDK 21 or below, or for a null input. Null carrier and
     * display names become empty strings, and embedded is read only from SDK 28, otherwise false.
     */
    public static SimInfo fromSubscriptionInfo(SubscriptionInfo subsInfo) {
        //Api level is needed to use the SubscriptionInfo
        if (ServiceRegistry.getSdkVersion() > 21 && subsInfo != null) {
            return new SimInfo(SystemStats.getCurrentTimeMillis(), subsInfo.getCarrierName() == null ? "" : subsInfo.getCarrierName().toString(),
                    subsInfo.getCountryIso(), subsInfo.getDataRoaming(), subsInfo.getDisplayName() == null ? "" : subsInfo.getDisplayName().toString(),
                    subsInfo.getMcc(), subsInfo.getMnc(), subsInfo.getSimSlotIndex(), subsInfo.getSubscriptionId(),
                    ServiceRegistry.getSdkVersion() >= 28 && subsInfo.isEmbedded(), subsInfo.getIccId());
        } else {
            return new SimInfo();
        }
    }

    /**
     * Uses the telephony source returned for subscriptionId, with dataRoaming fixed at -1,
     * embedded false and iccId empty; MCC and MNC both come from the network operator string. With
     * no source, an empty default entry is returned and slot is dropped.
     */
    public static SimInfo fromSlotAndSubscriptionId(int slot, int subscriptionId){
        TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
        TelephonySource subscriptionTelephony = telephonyApi.getTelephonyForSlot(subscriptionId);

        if(subscriptionTelephony != null){
            return new SimInfo(SystemStats.getCurrentTimeMillis(),
                    subscriptionTelephony.getOperatorAlphaLong().toString(),
                    subscriptionTelephony.getSimCountryIso(),
                    -1, subscriptionTelephony.getSimSerial(),
                    parseMcc(subscriptionTelephony.getNetworkOperator()),
                    parseMnc(subscriptionTelephony.getNetworkOperator()),
                    slot, subscriptionId, false, "");
        }else{
            return new SimInfo();
        }


    }

    /**
     * The first three characters become the MCC; null, fewer than four characters or non-numeric
     * text give 0. For a five-digit string, three digits go to the MCC and the other two to the
     * MNC.
     */
    private static int parseMcc(String networkOperator) {
        try {
            if(networkOperator == null || networkOperator.length() < 4){
                return 0;
            }
            return Integer.parseInt(networkOperator.substring(0,3));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Everything after the third character is the MNC, so two- and three-digit MNCs both parse;
     * parseInt drops leading zeros, e.g. "05" becomes 5.
     */
    private static int parseMnc(String networkOperator) {
        try {
            if(networkOperator == null || networkOperator.length() < 4){
                return 0;
            }
            return Integer.parseInt(networkOperator.substring(3));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getSimSlotIndex() {
        return simSlotIndex;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    boolean isDefaultVoice() {
        return defaultVoice;
    }

    boolean isDefaultData() {
        return defaultData;
    }

    public String getIccId() {
        return iccId;
    }

    /**
     * Always keyed e0, so toJsonWithIndex is needed to tell apart several entries in one output.
     */
    public String toJson() {
        return toJsonWithIndex(0);
    }

    /**
     * Wraps the fields in one object keyed "e" plus the index. The timestamp is written even
     * though equals ignores it, and iccId is not written at all.
     */
    public String toJsonWithIndex(int index) {

        return new JsonBuilder().putObject("e" + index, new JsonBuilder()
                .putInt("v", 1)
                .putTimestamp("ts", timestamp)
                .putString("cn", carrierName)
                .putString("dn", displayName)
                .putString("ci", countryIso)
                .putInt("dr", dataRoaming)
                .putInt("mcc", mcc)
                .putInt("mnc", mnc)
                .putInt("ssi", simSlotIndex)
                .putInt("sid", subscriptionId)
                .putBoolean("dv", defaultVoice)
                .putBoolean("dd", defaultData)
                .putString("devid", deviceId)
                .putString("tac", tac)
                .putString("siid", imsi)
                .putString("siidr", imsiPrefix)
                .putBoolean("embd", embedded)).toString();
    }

    /**
     * Covers only carrier name, MCC, MNC, slot and subscription id. Braces in the carrier name
     * become parentheses so they cannot break the brace nesting, and a null carrier name drops its
     * block.
     */
    public String toDebugString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("si{");
        if (carrierName != null) {
            sb.append("cn{");
            sb.append(carrierName.replace("{", "(").replace("}", ")"));
            sb.append("}");
        }
        sb.append("mcc{");
        sb.append(mcc);
        sb.append("}");
        sb.append("mnc{");
        sb.append(mnc);
        sb.append("}");
        sb.append("ssi{");
        sb.append(simSlotIndex);
        sb.append("}");
        sb.append("sid{");
        sb.append(subscriptionId);
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Every field but timestamp takes part, so entries built from two refreshes of an unchanged
     * SIM compare equal and DualSimMonitor's list check sees no change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimInfo simInfo = (SimInfo) o;

        if (dataRoaming != simInfo.dataRoaming) return false;
        if (mcc != simInfo.mcc) return false;
        if (mnc != simInfo.mnc) return false;
        if (simSlotIndex != simInfo.simSlotIndex) return false;
        if (subscriptionId != simInfo.subscriptionId) return false;
        if (defaultVoice != simInfo.defaultVoice) return false;
        if (defaultData != simInfo.defaultData) return false;
        if (embedded != simInfo.embedded) return false;
        if (carrierName != null ? !carrierName.equals(simInfo.carrierName) : simInfo.carrierName != null)
            return false;
        if (displayName != null ? !displayName.equals(simInfo.displayName) : simInfo.displayName != null)
            return false;
        if (countryIso != null ? !countryIso.equals(simInfo.countryIso) : simInfo.countryIso != null)
            return false;
        if (deviceId != null ? !deviceId.equals(simInfo.deviceId) : simInfo.deviceId != null)
            return false;
        if (tac != null ? !tac.equals(simInfo.tac) : simInfo.tac != null) return false;
        if (imsi != null ? !imsi.equals(simInfo.imsi) : simInfo.imsi != null) return false;
        if (imsiPrefix != null ? !imsiPrefix.equals(simInfo.imsiPrefix) : simInfo.imsiPrefix != null)
            return false;
        return iccId != null ? iccId.equals(simInfo.iccId) : simInfo.iccId == null;
    }

    /**
     * Mixes the same fields as equals with a multiplier of 31 and leaves timestamp out too, so
     * entries that are equal always hash alike.
     */
    @Override
    public int hashCode() {
        int result = carrierName != null ? carrierName.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (countryIso != null ? countryIso.hashCode() : 0);
        result = 31 * result + dataRoaming;
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + simSlotIndex;
        result = 31 * result + subscriptionId;
        result = 31 * result + (defaultVoice ? 1 : 0);
        result = 31 * result + (defaultData ? 1 : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (tac != null ? tac.hashCode() : 0);
        result = 31 * result + (imsi != null ? imsi.hashCode() : 0);
        result = 31 * result + (imsiPrefix != null ? imsiPrefix.hashCode() : 0);
        result = 31 * result + (iccId != null ? iccId.hashCode() : 0);
        result = 31 * result + (embedded ? 1 : 0);
        return result;
    }
}
