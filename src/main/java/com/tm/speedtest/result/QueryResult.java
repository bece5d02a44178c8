/*
 * Abstract base for router query results: it holds a device model, the raw response and uplink and
 * downlink bitrates, which subclasses fill in parseResponse, plus a query type fixed at
 * construction. The create factory rebuilds a subclass from stored values with no reply and a null
 * WifiInfoSnapshot. QueryType maps each type to an int code and back.
 */
package com.tm.speedtest.result;

import com.tm.wifi.WifiInfoSnapshot;

public abstract class QueryResult {
    String deviceModel = "";
    String response = "";
    long uplinkBitrate = 0;
    long downlinkBitrate = 0;
    private WifiInfoSnapshot context;
    private final QueryType queryType;

    QueryResult(WifiInfoSnapshot context, QueryType queryType) {
        this.context = context;
        this.queryType = queryType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public long getUplinkBitrate() {
        return uplinkBitrate;
    }

    public long getDownlinkBitrate() {
        return downlinkBitrate;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    @Override
    public String toString() {
        return "STIADQueryResult{" + "deviceModel='" + deviceModel + '\'' + ", response='" + response + '\'' + ", uplinkBitrate=" + uplinkBitrate + ", downlinkBitrate=" + downlinkBitrate + ", queryType=" + queryType + '}';
    }

    public static QueryResult create(QueryType queryType, String deviceModel, long downlinkBitrate, long uplinkBitrate) {
        QueryResult result = null;

        // Both enum constants are handled; a null queryType throws NullPointerException at the
        // switch.
        switch (queryType) {
            case UPNP_QUERY:
                // The snapshot is null here; only the three fields assigned below carry data.
                result = new UpnpQueryResult(null);
                break;
            case HTTP_QUERY:
                result = new HttpQueryResult(null);
                break;
        }

        result.deviceModel = deviceModel;
        result.downlinkBitrate = downlinkBitrate;
        result.uplinkBitrate = uplinkBitrate;

        return result;
    }

    public abstract boolean parseResponse(String reply);

    public enum QueryType {
        UPNP_QUERY(0), HTTP_QUERY(1);

        int code;

        QueryType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes fall back to UPNP_QUERY. For example, fromCode(1) gives HTTP_QUERY and
         * fromCode(7) gives UPNP_QUERY.
         */
        public static QueryType fromCode(int code) {
            for (QueryType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UPNP_QUERY;
        }
    }
}
