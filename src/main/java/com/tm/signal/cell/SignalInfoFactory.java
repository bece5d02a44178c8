/*
 * Chooses and builds the CellSignalInfo subclass that matches a platform reading, given either a
 * whole-device SignalStrength or a single CellInfo. For SignalStrength on Android Q and newer, it
 * first asks the platform for the per-technology strength list and falls back to the legacy
 * getters by network group; below Q it uses only the legacy path. When no technology matches, the
 * source is null or a builder yields null, it returns an anonymous snapshot that always reports
 * unavailable with level 99, so callers never receive null.
 */
package com.tm.signal.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;

import java.util.List;

class SignalInfoFactory
{
    static CellSignalInfo createFromSignalStrength(SignalStrength ss)
    {
        // The device's current network type, not anything inside ss, decides which subclass is
        // built.
        RadioNetworkType networkType = NetworkUtil.getCurrentNetworkType();

        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.Q)
        {
            CellSignalInfo sig = createFromSignalStrengthApi29(networkType, ss);
            // A null here means the group had no match, the list was empty or the platform call
            // threw; the legacy path then reads the same ss.
            return sig != null ? sig : createByNetworkType(networkType, ss);
        }
        else
        {
            return createByNetworkType(networkType, ss);
        }
    }

    private static CellSignalInfo createByNetworkType(RadioNetworkType networkType, SignalStrength ss)
    {
        if (ss != null)
        {
            // 2G and 3G separate CDMA from the rest with isCdma, and 3G tests the TD-SCDMA code
            // against NetworkClass before defaulting to WCDMA. Every case returns, so none falls
            // through.
            switch (networkType.getGroup())
            {
            case CLASS_2G:
                if (networkType.isCdma())
                {
                    return new CdmaSignalInfo(ss, networkType);
                }
                else
                {
                    return new GsmSignalInfo(ss, networkType);
                }
            case CLASS_3G:
                if (networkType.isCdma())
                {
                    return new CdmaSignalInfo(ss, networkType);
                }
                else
                {
                    if (networkType.getCode() == NetworkClass.TD_SCDMA.getValue())
                    {
                        return new TdscdmaSignalInfo(ss, networkType);
                    }
                    else
                    {
                        return new WcdmaSignalInfo(ss, networkType);
                    }

                }
            case CLASS_4G:
                return new LteSignalInfo(ss, networkType);
            case CLASS_5G:
                return new NrSignalInfo(ss, networkType);
            default:
                // Unknown groups still keep the ss text as the description.
                return createUnknownForSignal(networkType, ss);
            }
        }
        else
        {
            // A null ss yields an unknown snapshot with an empty description.
            return createUnknownFor(networkType);
        }
    }


    @TargetApi(29)
    private static CellSignalInfo createFromSignalStrengthApi29(RadioNetworkType networkType, SignalStrength ss)
    {
        // The version check repeats the caller's so this method holds when called alone; any group
        // outside 2G to 5G returns null, which triggers the legacy fallback.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.Q && ss != null)
        {
            switch (networkType.getGroup())
            {
            case CLASS_2G:
                if (networkType.isCdma())
                {
                    return createFromCellSignalStrengths(ss, CellSignalStrengthCdma.class);
                }
                else
                {
                    return createFromCellSignalStrengths(ss, CellSignalStrengthGsm.class);
                }
            case CLASS_3G:
                if (networkType.isCdma())
                {
                    return createFromCellSignalStrengths(ss, CellSignalStrengthCdma.class);
                }
                else
                {
                    if (networkType.getCode() == NetworkClass.TD_SCDMA.getValue())
                    {
                        return createFromCellSignalStrengths(ss, CellSignalStrengthTdscdma.class);
                    }
                    else
                    {
                        return createFromCellSignalStrengths(ss, CellSignalStrengthWcdma.class);
                    }

                }
            case CLASS_4G:
                return createFromCellSignalStrengths(ss, CellSignalStrengthLte.class);
            case CLASS_5G:
                return createFromCellSignalStrengths(ss, CellSignalStrengthNr.class);
            default:
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    @TargetApi(29)
    private static CellSignalInfo createFromCellSignalStrengths(SignalStrength ss, Class<? extends CellSignalStrength> clazz) {
        CellSignalInfo signalInfo = null;
        try {
            List<? extends CellSignalStrength> strengths = ss.getCellSignalStrengths(clazz);
            if (strengths != null && !strengths.isEmpty())
            {
                CellSignalStrength cellSignalStrength = strengths.get(0);
                if (cellSignalStrength instanceof CellSignalStrengthCdma)
                {
                    signalInfo = new CdmaSignalInfo((CellSignalStrengthCdma) cellSignalStrength);
                }
                else if (cellSignalStrength instanceof CellSignalStrengthGsm)
                {
                    signalInfo = new GsmSignalInfo((CellSignalStrengthGsm) cellSignalStrength);
                }
                else if (cellSignalStrength instanceof CellSignalStrengthWcdma)
                {
                    signalInfo = new WcdmaSignalInfo((CellSignalStrengthWcdma) cellSignalStrength);
                }
                else if (cellSignalStrength instanceof CellSignalStrengthTdscdma)
                {
                    signalInfo = new TdscdmaSignalInfo((CellSignalStrengthTdscdma) cellSignalStrength);
                }
                else if (cellSignalStrength instanceof CellSignalStrengthLte)
                {
                    signalInfo = new LteSignalInfo((CellSignalStrengthLte) cellSignalStrength);
                }
                else if (cellSignalStrength instanceof CellSignalStrengthNr) {
                    signalInfo = new NrSignalInfo((CellSignalStrengthNr)cellSignalStrength);
                }
            }

            // Runs before the return so the OS timestamp is set on the object the caller receives;
            // it does nothing when signalInfo is null.
            applyTimestamp(signalInfo, ss);
            return signalInfo;
        }
        catch (Exception ex)
        {
            Monitor.logError(ex);
            return null;
        }
    }

    @TargetApi(30)
    private static void applyTimestamp(CellSignalInfo signalInfo, SignalStrength signalStrength) {
        // getTimestampMillis exists only from Android R, so older devices keep the -1 default.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R &&
            signalInfo != null && signalStrength != null) {

            signalInfo.setTimestampOs(signalStrength.getTimestampMillis());
        }
    }

    static CellSignalInfo createFromCellInfo(CellInfo cellInfo)
    {
        CellSignalInfo signalInfo;
        // Below JELLY_BEAN_MR2 the cell is not inspected at all, and only the current network type
        // is recorded.
        if (cellInfo != null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (cellInfo instanceof CellInfoGsm)
            {
                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                signalInfo = new GsmSignalInfo(cellInfoGsm.getCellSignalStrength());
            }
            else if (cellInfo instanceof CellInfoWcdma)
            {
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                signalInfo = new WcdmaSignalInfo(cellInfoWcdma.getCellSignalStrength());
            }
            else if (cellInfo instanceof CellInfoLte)
            {
                CellInfoLte cellInfoLTE = (CellInfoLte) cellInfo;
                signalInfo = new LteSignalInfo(cellInfoLTE.getCellSignalStrength());
            }
            else if (cellInfo instanceof CellInfoCdma)
            {
                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                signalInfo = new CdmaSignalInfo(cellInfoCdma.getCellSignalStrength());
            }
            else
            {
                // The NR and TD-SCDMA CellInfo classes exist only from Android Q, so they are
                // checked through version-guarded helpers after the older types.
                if (SignalInfoFactory.isNr(cellInfo))
                {
                    signalInfo = createNr(cellInfo);
                }
                else if (SignalInfoFactory.isTdscdma(cellInfo)) {
                    signalInfo = createTdscdma(cellInfo);
                } else {
                    // An unrecognised cell keeps its own text as the description.
                    signalInfo = createUnknownForCell(NetworkUtil.getCurrentNetworkType(), cellInfo);
                }
            }
        }
        else
        {
            signalInfo = createUnknownFor(NetworkUtil.getCurrentNetworkType());
        }

        // Catches the null returned by createNr or createTdscdma; the substitute carries no cell
        // text.
        if (signalInfo == null)
        {
            signalInfo = createUnknown();
        }

        return signalInfo;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean isNr(CellInfo cellInfo)
    {
        return ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr;
    }
    @TargetApi(Build.VERSION_CODES.Q)
    private static NrSignalInfo createNr(CellInfo cellInfo) {
        CellInfoNr cellInfoNr = (CellInfoNr)cellInfo;
        // The instanceof check also rejects a null strength.
        if (cellInfoNr.getCellSignalStrength() instanceof  CellSignalStrengthNr) {
            return new NrSignalInfo((CellSignalStrengthNr) cellInfoNr.getCellSignalStrength());
        } else {
            // No NR strength is available; the caller substitutes an unknown snapshot for null.
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean isTdscdma(CellInfo cellInfo)
    {
        return ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static TdscdmaSignalInfo createTdscdma(CellInfo cellInfo) {
        CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma)cellInfo;
        if (cellInfoTdscdma.getCellSignalStrength() != null) {
            return new TdscdmaSignalInfo(cellInfoTdscdma.getCellSignalStrength());
        } else {
            // No TD-SCDMA strength is available; the caller substitutes an unknown snapshot for
            // null.
            return null;
        }
    }



    static CellSignalInfo createUnknown()
    {
        return createUnknownFor(NetworkUtil.getCurrentNetworkType());
    }

    private static CellSignalInfo createUnknownFor(final RadioNetworkType networkType) {
        return createUnknownWith(networkType, null, null);
    }

    private static CellSignalInfo createUnknownForCell(final RadioNetworkType networkType, CellInfo cellInfo) {
        return createUnknownWith(networkType, cellInfo, null);
    }

    private static CellSignalInfo createUnknownForSignal(final RadioNetworkType networkType, SignalStrength signalStrength) {
        return createUnknownWith(networkType, null, signalStrength);
    }

    /**
     * The description comes from cellInfo when present, otherwise from signalStrength, otherwise
     * it is empty. The anonymous subclass inherits buildDetails from the base, so its report holds
     * only the common fields.
     */
    private static CellSignalInfo createUnknownWith(final RadioNetworkType networkType, CellInfo cellInfo, SignalStrength signalStrength) {
        String descriptor = "";
        if (cellInfo != null) {
            descriptor = cellInfo.toString();
        } else if (signalStrength != null){
            descriptor = signalStrength.toString();
        }
        return new CellSignalInfo(networkType, descriptor)
                {
                    @Override
                    public boolean isUnavailable()
                    {
                        return true;
                    }

                    @Override
                    public int getSignalLevel()
                    {
                        return 99;
                    }
                };
    }
}
