/*
 * Represents an SMS tariff record. It marks itself as SMS, type code 2, and adds optional counts
 * of sent and received messages, each as a total and a used amount. Counts stay null until set and
 * are only written to the payload once set.
 */
package com.ixvoza.netperform.tariff;

/**
 * Contains currently available balance information for SMS.
 */
public class TariffInfoSMS extends TariffInfo {
    private Integer totalMessagesSent = null;
    private Integer usedMessagesSent = null;

    private Integer totalMessagesReceived = null;
    private Integer usedMessagesReceived = null;

    public TariffInfoSMS(ContractType contractType, ContractRegion contractRegion) {
        super(contractType, contractRegion);
        tariffType = TariffType.SMS;
    }

    public TariffInfoSMS setTotalMessagesReceived(int totalMessagesReceived) {
        this.totalMessagesReceived = totalMessagesReceived;

        return this;
    }

    public TariffInfoSMS setTotalMessagesSent(int totalMessagesSent) {
        this.totalMessagesSent = totalMessagesSent;

        return this;
    }

    public TariffInfoSMS setUsedMessagesSent(int usedMessagesSent) {
        this.usedMessagesSent = usedMessagesSent;

        return this;
    }

    public TariffInfoSMS setUsedMessagesReceived(int usedMessagesReceived) {
        this.usedMessagesReceived = usedMessagesReceived;

        return this;
    }

    /**
     * Unboxing getter: calling it, or any getter below, before the matching setter throws
     * NullPointerException.
     */
    public int getTotalMessagesSent() {
        return totalMessagesSent;
    }

    public int getUsedMessagesSent() {
        return usedMessagesSent;
    }

    public int getTotalMessagesReceived() {
        return totalMessagesReceived;
    }

    public int getUsedMessagesReceived() {
        return usedMessagesReceived;
    }

    @Override
    void appendDetails(StringBuilder sb) {
        // Keys tMs, uMs, tMr and uMr follow the base fields in this order; total 100 and used 20
        // sent messages add "tMs{100}uMs{20}".
        super.appendDetails(sb);

        if (totalMessagesSent != null) {
            sb.append("tMs"); sb.append("{"); sb.append(totalMessagesSent); sb.append("}");
        }

        if (usedMessagesSent != null) {
            sb.append("uMs"); sb.append("{"); sb.append(usedMessagesSent); sb.append("}");
        }

        if (totalMessagesReceived != null) {
            sb.append("tMr"); sb.append("{"); sb.append(totalMessagesReceived); sb.append("}");
        }

        if (usedMessagesReceived != null) {
            sb.append("uMr"); sb.append("{"); sb.append(usedMessagesReceived); sb.append("}");
        }
    }
}
