/*
 * Base snapshot of one radio signal reading: subclasses fill in technology-specific values and
 * decide level and availability, while this class stamps each instance with network type,
 * wall-clock time, operator identity and service types when it is constructed. The static from*
 * methods hand creation to SignalInfoFactory. toReport nests the buildDetails output, as extended
 * by each subclass, under "rosig".
 */
package com.tm.signal.cell;

import android.telephony.CellInfo;
import android.telephony.SignalStrength;

import com.tm.radio.RadioNetworkType;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.radio.CellEvent.CellEventType;
import com.tm.message.JsonBuilder;
import com.tm.network.OperatorIdentity;
import com.tm.sim.ServiceTypeResolver;

import java.util.HashSet;

public abstract class CellSignalInfo
{
    /**
     * Maps each technology to the JSON key used by the subclass buildDetails methods; GSM and
     * WCDMA share the same key.
     */
    enum Technology
    {
        UNKNOWN("na"), GSM("sg"), WCDMA("sg"), LTE("LTEsig2"), CDMA("s1"), NR("NRsig"), TDSCDMA("TDSCDMAsig");

        private String key;

        Technology(String key)
        {
            this.key = key;
        }

        String getKey()
        {
            return key;
        }
    }

    private final RadioNetworkType network;
    private final long         timestamp;
    private final String       description;

    /**
     * Stays -1 unless setTimestampOs is called, which the factory does only on Android R and
     * newer.
     */
    private long timestampOs = -1;

    private HashSet<CellEventType> types = new HashSet<>();

    private OperatorIdentity source;

    CellSignalInfo(RadioNetworkType network, String description)
    {
        this.network = network;
        this.description = description;
        types.add(CellEventType.UNKNOWN);
        // Taken at construction, so it marks when the snapshot was built rather than when the
        // radio measured it.
        this.timestamp = SystemStats.getCurrentTimeMillis();
        this.source = NetworkUtil.getNetworkIdentity();
        // Replaces the set seeded two lines above with the types resolved for the operator
        // captured on the previous line.
        types = ServiceTypeResolver.getServiceTypes(source);
    }

    public static CellSignalInfo fromCellInfo(CellInfo cellInfo)
    {
        return SignalInfoFactory.createFromCellInfo(cellInfo);
    }

    public static CellSignalInfo fromDefault()
    {
        return SignalInfoFactory.createUnknown();
    }

    public static CellSignalInfo fromSignalStrength(SignalStrength signalStrength)
    {
        return SignalInfoFactory.createFromSignalStrength(signalStrength);
    }

    /**
     * Overrides the operator identity captured at construction; the service types are not
     * recomputed.
     */
    public void setSource(OperatorIdentity source)
    {
        this.source = source;
    }

    public OperatorIdentity getSource()
    {
        return source;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestampOs(long timestamp)
    {
        this.timestampOs = timestamp;
    }

    public RadioNetworkType getNetwork()
    {
        return network;
    }

    public JsonBuilder toReport()
    {
        JsonBuilder tc = new JsonBuilder();
        tc.putObject("rosig", buildDetails());

        return tc;
    }

    /**
     * Subclasses call this first and append their own fields to the returned builder.
     */
    JsonBuilder buildDetails()
    {
        JsonBuilder details = new JsonBuilder();
        details.putTimestamp("ts", timestamp).putLong("tsOs", timestampOs)
            .putInt("nwt", network.getCode())
            .putInt("ntraw", network.getRawType())
            .putString("tostring", description);
        return details;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Returns the live set, so changes made by a caller show up in later hasType checks.
     */
    public HashSet<CellEventType> getTypes()
    {
        return types;
    }

    public boolean hasType(CellEventType type)
    {
        return types.contains(type);
    }

    public abstract int getSignalLevel();

    public abstract boolean isUnavailable();
}
