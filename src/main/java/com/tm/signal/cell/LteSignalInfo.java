/*
 * Builds an LTE reading whose signal level is the value SignalStrengthParser derives, either from
 * a per-cell LTE strength or from the whole-device SignalStrength. Timing advance is read only
 * from the per-cell source.
 */
package com.tm.signal.cell;

import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;
import com.tm.signal.SignalStrengthParser;

class LteSignalInfo extends CellSignalInfo
{
    /**
     * 99 stays when no source is given and is the value isUnavailable tests for.
     */
    private int asuLevel     = 99;
    private int timingAdvance = -1;

    private LteSignalInfo(RadioNetworkType network, String description)
    {
        super(network, description);
    }

    LteSignalInfo(final CellSignalStrengthLte cellSignalStrength)
    {
        this(NetworkUtil.getCurrentNetworkType(), cellSignalStrength != null
                        ? cellSignalStrength.toString() : "");

        if (cellSignalStrength != null)
        {
            this.asuLevel = SignalStrengthParser.parseLte(cellSignalStrength);
            this.timingAdvance = cellSignalStrength.getTimingAdvance();
        }
    }

    LteSignalInfo(final SignalStrength signalStrength, RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            this.asuLevel = SignalStrengthParser.parseSignal(signalStrength);
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();
        // The LTE key carries the whole description text rather than a number.
        details.putString(CellSignalInfo.Technology.LTE.getKey(), this.toString());
        // Stays -1 when built from SignalStrength, so timing advance appears only for per-cell
        // readings.
        if (timingAdvance > -1) {
            details.putInt("ta", timingAdvance);
        }

        return details;
    }

    @Override
    public int getSignalLevel()
    {
        return asuLevel;
    }

    @Override
    public boolean isUnavailable()
    {
        return asuLevel == 99;
    }

}
