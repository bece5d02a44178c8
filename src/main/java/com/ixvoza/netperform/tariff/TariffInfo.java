/*
 * Serves as the base for the tariff records that TariffCollector sends. It holds the tariff type,
 * contract type and region, an optional name and billing cycle dates, and writes them as
 * brace-delimited key{value} text. Subclass constructors set tariffType, and each subclass
 * appendDetails calls this version first before adding its own counters. equals and hashCode use
 * only the type, contract type, region and name.
 */
package com.ixvoza.netperform.tariff;

import android.util.Base64;

import com.tm.timeutil.DateUtil;

import java.util.Date;

/**
 * Contains currently available balance information.
 */
public abstract class TariffInfo {
    /**
     * These codes are written as the "type" value; UNKNOWN stays only when a subclass does not set
     * tariffType.
     */
    enum TariffType {
        UNKNOWN(-1),
        VOICE(0),
        DATA(1),
        SMS(2);

        private final int value;

        TariffType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ContractType {
        UNKNOWN(-1),
        PREPAID(0),
        POSTPAID(1);

        private final int value;

        ContractType(int value) {
            this.value = value;
        }

        /** Return integer value representation of enum. */
        public int toInteger() {
            return value;
        }
    }

    public enum ContractRegion {
        UNKNOWN(-1),
        NATIONAL(0),
        ROAMING(1);

        private final int value;

        ContractRegion(int value) {
            this.value = value;
        }

        /** Return integer value representation of enum. */
        public int toInteger() {
            return value;
        }
    }

    /**
     * Package-private so subclass constructors can overwrite it; the base constructor leaves it
     * UNKNOWN.
     */
    TariffType tariffType = TariffType.UNKNOWN;

    private String tariffName = null;
    private ContractType contractType = ContractType.UNKNOWN;
    private ContractRegion contractRegion = ContractRegion.UNKNOWN;

    private Date billingCycleStart = null;
    private Date billingCycleEnd = null;

    public TariffInfo(ContractType contractType, ContractRegion contractRegion) {
        this.contractType = contractType;
        this.contractRegion = contractRegion;
    }

    /**
     * The setters return this for chaining but are typed as TariffInfo, so on a subclass its own
     * setters must come before these in a chain.
     */
    public TariffInfo setTariffName(String tariffName) {
        this.tariffName = tariffName;

        return this;
    }

    public TariffInfo setBillingCycleStart(Date billingCycleStart) {
        this.billingCycleStart = billingCycleStart;

        return this;
    }

    public TariffInfo setBillingCycleEnd(Date billingCycleEnd) {
        this.billingCycleEnd = billingCycleEnd;

        return this;
    }

    public TariffType getTariff() {
        return tariffType;
    }

    public String getTariffName() {
        return tariffName;
    }

    public ContractType getContractType() {
        return contractType;
    }

    public ContractRegion getContractRegion() {
        return contractRegion;
    }

    public Date getBillingCycleStart() {
        return billingCycleStart;
    }

    public Date getBillingCycleEnd() {
        return billingCycleEnd;
    }

    void appendDetails(StringBuilder sb) {
        // A null builder gets nothing appended. Type, contract type and region are always written;
        // name and dates only when set. A voice, prepaid, national record with no name or dates
        // gives "type{0}ctType{0}ctRegion{0}".
        if (sb != null) {
            sb.append("type"); sb.append("{"); sb.append(tariffType.getValue()); sb.append("}");
            sb.append("ctType"); sb.append("{"); sb.append(contractType.toInteger()); sb.append("}");
            sb.append("ctRegion"); sb.append("{"); sb.append(contractRegion.toInteger()); sb.append("}");

            if (tariffName != null) {
                sb.append("name"); sb.append("{"); sb.append(getEncodedName()); sb.append("}");
            }

            if (billingCycleStart != null) {
                sb.append("sTs"); sb.append("{"); sb.append(DateUtil.formatDate(billingCycleStart)); sb.append("}");
            }

            if (billingCycleEnd != null) {
                sb.append("eTs"); sb.append("{"); sb.append(DateUtil.formatDate(billingCycleEnd)); sb.append("}");
            }
        }
    }

    /** Base64 of the tariff name, cut to at most 50 characters. */
    private String getEncodedName() {
        String encodedName = "";

        if (tariffName != null) {
            // Names longer than 50 characters are cut to the first 50 before encoding, so a
            // 60-character ASCII name yields 68 Base64 characters. NO_WRAP keeps line breaks out
            // of the payload, and getBytes uses the platform default charset.
            String source = (tariffName.length() > 50) ? tariffName.substring(0, 50) : tariffName;

            encodedName = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        }

        return encodedName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TariffInfo) {
            TariffInfo tariffInfo = (TariffInfo) o;

            // Billing dates and subclass fields are not compared, which is why TariffCollector
            // treats records differing only in those as duplicates.
            return tariffInfo.tariffType == tariffType &&
                    tariffInfo.contractRegion == contractRegion &&
                    tariffInfo.contractType == contractType &&
                    (tariffInfo.tariffName == null ? tariffName == null : tariffInfo.tariffName.equals(tariffName));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records get equal hashes.
        int result = tariffType != null ? tariffType.hashCode() : 0;
        result = 31 * result + (tariffName != null ? tariffName.hashCode() : 0);
        result = 31 * result + (contractType != null ? contractType.hashCode() : 0);
        result = 31 * result + (contractRegion != null ? contractRegion.hashCode() : 0);

        return result;
    }
}
