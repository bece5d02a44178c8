/*
 * Holds a snapshot of cell location info, a network name, an integer level and a roaming flag,
 * with value equality over these four, and builds a semicolon-separated key from a cell location.
 * update and copyFrom overwrite all four fields at once. currentCellKey gets the cell info through
 * Monitor and passes its parts to buildCellKey.
 */
package com.tm.consent;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.radio.CellLocationInfo;
import com.tm.monitoring.Monitor;
import com.tm.connectivity.NetworkUtil;
import com.tm.ims.ServiceRegistry;

public class CellState {

    public int signalLevel = 0;
    private CellLocationInfo cellInfo = new CellLocationInfo();
    private String networkId = "0";
    public boolean roaming;

    public CellState() {
        this.signalLevel = 0;
        this.roaming = false;
    }

    @Override
    public boolean equals(Object aO) {
        boolean retVal = false;
        if (aO instanceof CellState) {
            final CellState other = (CellState) aO;
            // Compares the same four fields that hashCode mixes, so equal states hash alike.
            retVal =
                    cellInfo.equals(other.cellInfo)
                            && networkId.equals(other.networkId)
                            && signalLevel == other.signalLevel && roaming == other.roaming;
        }
        return retVal;
    }

    public void update(CellLocationInfo newCellInfo, boolean flag) {
        cellInfo = newCellInfo;
        // networkId and signalLevel are both read from newCellInfo, so it and its network and
        // operator objects must be non-null.
        networkId = cellInfo.getNetwork().getName();
        signalLevel = cellInfo.getOperator().getMcc();
        roaming = flag;
    }

    public void copyFrom(CellState cellState) {
        // The other state's cellInfo reference is shared, not copied, so both states point at the
        // same object.
        cellInfo = cellState.cellInfo;
        networkId = cellState.networkId;
        signalLevel = cellState.signalLevel;
        roaming = cellState.roaming;
    }

    @Override
    public String toString() {
        return networkId + "|" + cellInfo + "|" + signalLevel + "|" + (roaming ? "1" : "0");
    }

    public static String buildCellKey(
            CellLocation cellLocation,
            String networkType,
            int mcc) {
        // Key layout: network type, then LAC and CID for GSM or system, network and base-station
        // ids for CDMA, each followed by ';', then "r" if the SIM is roaming, then the MCC. E.g.
        // type "LTE", GSM LAC 100, CID 7, roaming, MCC 123 gives "LTE;100;7;r123".
        StringBuilder key = new StringBuilder();
        key.append(networkType);
        key.append(";");
        if (cellLocation instanceof GsmCellLocation) {
            key.append(((GsmCellLocation) cellLocation).getLac());
            key.append(";");
            key.append(((GsmCellLocation) cellLocation).getCid());
            key.append(";");
        } else if (cellLocation instanceof CdmaCellLocation) {
            key.append(((CdmaCellLocation) cellLocation).getSystemId());
            key.append(";");
            key.append(((CdmaCellLocation) cellLocation).getNetworkId());
            key.append(";");
            key.append(((CdmaCellLocation) cellLocation).getBaseStationId());
            key.append(";");
        } else {
            // Any other location type, or null, still gets two empty slots, e.g. "LTE;;;123".
            key.append(";;");
        }
        if (NetworkUtil.isSimRoaming()) {
            key.append("r");
        }
        key.append(mcc);
        return key.toString();
    }

    public static String currentCellKey() {
        String key = "";
        // With no cell info available the key stays empty.
        CellLocationInfo cellInfo=Monitor.getCellInfoFor(ServiceRegistry.getTelephonyApi());
        if (cellInfo !=null) {
            key = buildCellKey(
                    cellInfo.getCellLocation(),
                    cellInfo.getNetwork().getName(),
                    cellInfo.getOperator().getMcc()
            );
        }
        return key;
    }

    @Override
    public int hashCode() {
        int result = 23;
        result = 31 * result + networkId.hashCode();
        result = 31 * result + (cellInfo == null ? 0 : cellInfo.hashCode());
        result = 31 * result + signalLevel;
        result = 32 * result + (roaming ? 1 : 0);
        return result;
    }
}
