/*
 * Builds a TD-SCDMA reading: from a per-cell strength it holds ASU, dBm, RSCP and the platform
 * level, and from a whole-device SignalStrength it holds only ASU. dBm serves as both the signal
 * level and the availability test.
 */
package com.tm.signal.cell;

import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;

public class TdscdmaSignalInfo extends CellSignalInfo {

    private int asuLevel = 99;
    /**
     * 99 is the unavailable value; RSCP and level default to 0.
     */
    private int dbm      = 99;

    private int rscp;
    private int level;

    private TdscdmaSignalInfo(RadioNetworkType network, String description) {
        super(network, description);
    }

    TdscdmaSignalInfo(final CellSignalStrengthTdscdma cellSignalStrength) {
        this(NetworkUtil.getCurrentNetworkType(),
                cellSignalStrength != null ? cellSignalStrength.toString() : ""
        );

        if (cellSignalStrength != null)
        {
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.dbm = cellSignalStrength.getDbm();
            this.rscp = cellSignalStrength.getRscp();
            this.level = cellSignalStrength.getLevel();
        }
    }

    TdscdmaSignalInfo(final SignalStrength signalStrength, RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            // dBm is not filled here, so a reading built from SignalStrength always reports
            // unavailable with level 99.
            this.asuLevel = signalStrength.getGsmSignalStrength();
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();
        details.putString(Technology.TDSCDMA.getKey(), toString());
        // All numeric fields are written whatever the source, so readings built from
        // SignalStrength report 0 for RSCP and level.
        details.putInt("asu", asuLevel).putInt("dbm", dbm)
                .putInt("rcsp", rscp)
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
