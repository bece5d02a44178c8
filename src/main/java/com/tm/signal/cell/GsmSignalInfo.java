/*
 * Builds a GSM reading from a per-cell strength or a whole-device SignalStrength, keeping ASU, dBm
 * and, where the platform supports it, timing advance. dBm is the signal level, and its initial 99
 * marks the reading as unavailable.
 */
package com.tm.signal.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.signal.SignalStrengthParser;

class GsmSignalInfo extends CellSignalInfo
{
    /**
     * These 99 defaults stay when the source is null, which makes isUnavailable return true.
     */
    private int asuLevel     = 99;
    private int dbm          = 99;
    private int timingAdvance = -1;

    private GsmSignalInfo(RadioNetworkType network, String description)
    {
        super(network, description);
    }

    GsmSignalInfo(final CellSignalStrengthGsm cellSignalStrength)
    {
        this(NetworkUtil.getCurrentNetworkType(), cellSignalStrength != null ? cellSignalStrength.toString() : "");

        if (cellSignalStrength != null)
        {
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.dbm = cellSignalStrength.getDbm();
            readTimingAdvance(cellSignalStrength);
        }
    }

    GsmSignalInfo(final SignalStrength signalStrength, RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            this.asuLevel = signalStrength.getGsmSignalStrength();
            this.dbm = computeDbm(signalStrength);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void readTimingAdvance(CellSignalStrengthGsm cellSignalStrength)
    {
        // Timing advance is read only on Android O and newer; otherwise it stays -1 and is left
        // out of the report.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O)
        {
            timingAdvance = cellSignalStrength.getTimingAdvance();
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();
        // Only the ASU value is reported under the GSM key; dBm is not written.
        details.putInt(CellSignalInfo.Technology.GSM.getKey(), this.asuLevel);
        if (timingAdvance > -1) {
            details.putInt("ta", timingAdvance);
        }

        return details;
    }

    /**
     * Converts the GSM ASU to dBm as asu*2-113. For example, ASU 20 gives -73, which lies strictly
     * between -113 and -1 and is returned. ASU -1 or 99 leaves 99, and ASU 0 gives -113; both fail
     * the range test and fall back to parsing the SignalStrength text with bounds -40 and -113.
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
