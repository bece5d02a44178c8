/*
 * Represents a voice tariff record. It marks itself as VOICE, type code 0, and adds optional
 * totals and used amounts of outgoing and incoming minutes. Each count is null until its setter
 * runs, and only set counts are written to the payload.
 */
package com.ixvoza.netperform.tariff;

/**
 * Contains currently available balance information for voice.
 */
public class TariffInfoVoice extends TariffInfo {
    private Integer totalMinutesOutgoing = null;
    private Integer usedMinutesOutgoing = null;
    private Integer totalMinutesIncoming = null;
    private Integer usedMinutesIncoming = null;

    public TariffInfoVoice(ContractType contractType, ContractRegion contractRegion) {
        super(contractType, contractRegion);
        tariffType = TariffType.VOICE;
    }

    public TariffInfoVoice setTotalMinutesOutgoing(int minutes) {
        totalMinutesOutgoing = minutes;

        return this;
    }

    public TariffInfoVoice setUsedMinutesOutgoing(int minutes) {
        usedMinutesOutgoing = minutes;

        return this;
    }

    public TariffInfoVoice setTotalMinutesIncoming(int minutes) {
        totalMinutesIncoming = minutes;

        return this;
    }

    public TariffInfoVoice setUsedMinutesIncoming(int minutes) {
        usedMinutesIncoming = minutes;

        return this;
    }

    /**
     * Unboxing getter: calling it, or any getter below, before the matching setter throws
     * NullPointerException.
     */
    public int getTotalMinutesOutgoing() {
        return totalMinutesOutgoing;
    }

    public int getUsedMinutesOutgoing() {
        return usedMinutesOutgoing;
    }

    public int getTotalMinutesIncoming() {
        return totalMinutesIncoming;
    }

    public int getUsedMinutesIncoming() {
        return usedMinutesIncoming;
    }

    @Override
    void appendDetails(StringBuilder sb) {
        // Outgoing minutes use keys tMo and uMo, incoming ones tMt and uMt; 300 total and 45 used
        // outgoing minutes add "tMo{300}uMo{45}".
        super.appendDetails(sb);

        if (totalMinutesOutgoing != null) {
            sb.append("tMo"); sb.append("{"); sb.append(totalMinutesOutgoing); sb.append("}");
        }

        if (usedMinutesOutgoing != null) {
            sb.append("uMo"); sb.append("{"); sb.append(usedMinutesOutgoing); sb.append("}");
        }

        if (totalMinutesIncoming != null) {
            sb.append("tMt"); sb.append("{"); sb.append(totalMinutesIncoming); sb.append("}");
        }

        if (usedMinutesIncoming != null) {
            sb.append("uMt"); sb.append("{"); sb.append(usedMinutesIncoming); sb.append("}");
        }
    }
}
