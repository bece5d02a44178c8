/*
 * Builds a WCDMA reading from a per-cell strength or a whole-device SignalStrength, keeping ASU
 * and dBm; dBm is the signal level and 99 means unavailable. From SignalStrength, dBm is derived
 * from the GSM ASU value.
 */
package com.tm.signal.cell;

import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;
import com.tm.signal.SignalStrengthParser;

class WcdmaSignalInfo extends CellSignalInfo
{
    private int asuLevel  = 99;
    private int dbm          = 99;

    private WcdmaSignalInfo(RadioNetworkType network, String description)
    {
        super(network, description);
    }

    WcdmaSignalInfo(final CellSignalStrengthWcdma cellSignalStrength)
    {
        this(NetworkUtil.getCurrentNetworkType(),
                    cellSignalStrength != null ? cellSignalStrength.toString() : ""
        );

        if (cellSignalStrength != null)
        {
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.dbm = cellSignalStrength.getDbm();
        }
    }

    WcdmaSignalInfo(final SignalStrength signalStrength, RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            this.asuLevel = signalStrength.getGsmSignalStrength();
            this.dbm = computeDbm(signalStrength);
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();
        // Only ASU is reported, under a key that WCDMA shares with GSM.
        details.putInt(CellSignalInfo.Technology.WCDMA.getKey(), this.asuLevel);

        return details;
    }

    /**
     * Uses the same conversion as the GSM reading, asu*2-113: ASU 10 gives -93 and ASU 31 gives
     * -51, and both are returned. ASU -1, 99 or 0 fails the strict range test and falls back to
     * parsing the SignalStrength text with bounds -40 and -113.
     */
    private int computeDbm(SignalStrength ss)
    {
        int level = 99;
        if (ss.getGsmSignalStrength() != -1 && ss.getGsmSignalStrength() != 99)
        {
            // dBm
            level = ss.getGsmSignalStrength() * 2 - 113;
        }

        if (level < -1 && level > -113)
        {
            return level;
        }

        return SignalStrengthParser.parseInRange(ss.toString(), -40, -113);
    }

    @Override
    public int getSignalLevel()
    {
        return dbm;
    }

    @Override
    public boolean isUnavailable()
    {
        return this.dbm == 99;
    }

}
