/*
 * Captures CDMA and EV-DO readings from either a per-cell strength or a whole-device
 * SignalStrength, and picks which dBm counts as the signal level based on the network class. Both
 * public constructors chain to the private one, so the base class records network, description,
 * timestamp and operator first; the five readings are copied only when the source is non-null.
 */
package com.tm.signal.cell;

import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.message.JsonBuilder;

import java.util.Collections;

class CdmaSignalInfo extends CellSignalInfo
{
    /**
     * Each reading starts at -1 and keeps that value when the source object is null.
     */
    private int cdmaDbm   = -1;
    private int cdmaEcio  = -1;
    private int evdoDbm   = -1;
    private int evdoEcio  = -1;
    private int evdoSnr   = -1;

    private CdmaSignalInfo(RadioNetworkType network,
                           String description)
    {
        super(network, description);
    }

    /**
     * The network type is read from the device here rather than passed in, unlike the
     * SignalStrength constructor.
     */
    CdmaSignalInfo(CellSignalStrengthCdma cellSignalStrength)
    {
        this(NetworkUtil.getCurrentNetworkType(), cellSignalStrength != null
                        ? cellSignalStrength.toString() : "");

        if (cellSignalStrength != null)
        {
            evdoDbm = cellSignalStrength.getEvdoDbm();
            evdoEcio = cellSignalStrength.getEvdoEcio();
            evdoSnr = cellSignalStrength.getEvdoSnr();
            cdmaDbm = cellSignalStrength.getCdmaDbm();
            cdmaEcio = cellSignalStrength.getCdmaEcio();
        }
    }

    CdmaSignalInfo(SignalStrength signalStrength,
                   RadioNetworkType network)
    {
        this(network, signalStrength != null ? signalStrength.toString() : "");

        if (signalStrength != null)
        {
            cdmaDbm = signalStrength.getCdmaDbm();
            cdmaEcio = signalStrength.getCdmaEcio();
            evdoDbm = signalStrength.getEvdoDbm();
            evdoEcio = signalStrength.getEvdoEcio();
            evdoSnr = signalStrength.getEvdoSnr();
        }
    }

    /**
     * RTT and CDMA classes report the CDMA dBm and the three EV-DO classes report the EV-DO dBm;
     * any other class yields 99, which isUnavailable treats as no signal.
     */
    @Override
    public int getSignalLevel() {
        switch (getNetwork().getNetworkClass())
        {
            case RTT:
            case CDMA:
                return cdmaDbm;
            case EVDO_0:
            case EVDO_A:
            case EVDO_B:
                return evdoDbm;
            default:
                return 99;
        }
    }

    @Override
    JsonBuilder buildDetails()
    {
        JsonBuilder details = super.buildDetails();

        // Both dBm values go into one joined entry under the CDMA key, CDMA first and EV-DO
        // second.
        details.putJoinedValues(CellSignalInfo.Technology.CDMA.getKey(), Collections.singletonList(new int[] {cdmaDbm, evdoDbm}));
        details.putInt("cdmaecio", cdmaEcio).putInt("evdocio", evdoEcio).putInt("evdosnr", evdoSnr);

        return details;
    }
    @Override
    public boolean isUnavailable()
    {
        return getSignalLevel() == 99;
    }

}
