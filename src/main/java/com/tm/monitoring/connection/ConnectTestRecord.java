package com.tm.monitoring.connection;

import com.tm.radio.CellLocationInfo;

/**
 * One connection setup test as ConnectionSetupMonitor assembles it; MeasurementStore writes it as
 * a row of the ConnectTest table.
 */
public class ConnectTestRecord {

    public long time;
    public CellLocationInfo cellInfo;
    public String operator;
    public int cellCount;
    public int signalLevel;
    public long packedLatLon;
    public int accuracy;
    public String provider;

    public int duration;
    public int bytes;
    public int rtt;
    public int responseCode;
    public int errorCode;

    public int preState;
    public int postState;
    public int ratType;
    public String serverName;
    public String serverAddress;

    /**
     * The network type before the test, -1 for Wi-Fi.
     */
    public int networkType;

    public long getTimestamp() {
        return time;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * The radio access type the test request ran on.
     */
    public int getNetworkType() {
        return ratType;
    }

    public CellLocationInfo getCellInfo() {
        return cellInfo;
    }

    public long getLocation() {
        return packedLatLon;
    }

    public int getSignal() {
        return signalLevel;
    }

    /**
     * The connection setup time in ms.
     */
    public int getDelay() {
        return duration;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNetworkTypePre() {
        return networkType;
    }
}
