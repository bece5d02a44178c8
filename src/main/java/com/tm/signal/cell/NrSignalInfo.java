/*
 * Builds a 5G NR reading: from a per-cell NR strength it holds ASU, dBm, CSI and SS RSRP/RSRQ/SINR
 * and the platform level, and from a whole-device SignalStrength it holds a single value. dBm
 * serves as both the signal level and the availability test, with 99 meaning unavailable.
 */
package com.tm.signal.cell;

import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;

class NrSignalInfo extends CellSignalInfo {

    private int asuLevel = 99;
    private int dbm      = 99;


    /**
     * These default to 0, not 99 or -1, when the source is null or a SignalStrength, and are
     * reported as 0.
     */
    private int csiRsrp;
    private int csiRsrq;
    private int csiSinr;
    private int ssRsrp;
    private int ssRsrq;
    private int ssSinr;
    private int level;

    private NrSignalInfo(RadioNetworkType network, String description) {
        super(network, description);
    }

    NrSignalInfo(CellSignalStrengthNr cellSignalStrength) {
        this(NetworkUtil.getCurrentNetworkType(),
                cellSignalStrength != null ? cellSignalStrength.toString() : ""
        );

        if (cellSignalStrength != null)
        {
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.dbm = cellSignalStrength.getDbm();
            this.csiRsrp = cellSignalStrength.getCsiRsrp();
            this.csiRsrq = cellSignalStrength.getCsiRsrq();
            this.csiSinr = cellSignalStrength.getCsiSinr();
            this.ssRsrp = cellSignalStrength.getSsRsrp();
            this.ssRsrq = cellSignalStrength.getSsRsrq();
            this.ssSinr=  cellSignalStrength.getSsSinr();
            this.level = cellSignalStrength.getLevel();
        }
    }

    NrSignalInfo(final SignalStrength signalStrength, RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            // Only this field is filled from a SignalStrength; ASU keeps 99 and the detail fields
            // keep 0.
            this.dbm = signalStrength.getGsmSignalStrength();
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();
        // The description text goes under the NR key, followed by every numeric field whatever the
        // source.
        details.putString(Technology.NR.getKey(), toString());
        details.putInt("asu", asuLevel).putInt("dbm", dbm)
            .putInt("csiRsrp", csiRsrp).putInt("csiRsrq", csiRsrq)
            .putInt("csiSinr", csiSinr).putInt("ssRsrp", ssRsrp)
            .putInt("ssRsrq", ssRsrq).putInt("ssSinr", ssSinr)
            .putInt("level", level);

        return details;
    }

    @Override
    public boolean isUnavailable() {
        return this.dbm == 99;
    }

    @Override
    public int getSignalLevel() {
        return dbm;
    }
}
