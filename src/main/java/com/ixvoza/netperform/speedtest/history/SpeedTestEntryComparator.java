/*
 * Orders speed test history entries by one chosen field: date, network type, download throughput,
 * upload throughput or minimum ping. compare passes the fixed SortOrder's integer code to
 * compareByOrder. That method reads the matching pair of values as longs and returns -1 when the
 * first is larger, so sorting puts larger values first. The two ping values are read swapped, so
 * the lowest ping comes first.
 */
package com.ixvoza.netperform.speedtest.history;

import java.util.Comparator;

public class SpeedTestEntryComparator implements Comparator<SpeedTestEntry> {
    public enum SortOrder {
        ORDER_BY_DATE(0),
        ORDER_BY_NETWORK(1),
        ORDER_BY_DOWNLOAD(2),
        ORDER_BY_UPLOAD(3),
        ORDER_BY_PING(4);

        int value = 0;

        SortOrder(int value) {
            this.value = value;
        }

        /** Return integer value representation of enum. */
        public int toInteger() {
            return value;
        }

        /** Return enum object representation of integer value. */
        public static SortOrder fromInteger(int orderInteger) {
            // Any code outside 0 to 4 falls back to ORDER_BY_DATE, so an unexpected stored value
            // still yields a usable order.
            switch(orderInteger) {
                case 0 :
                    return ORDER_BY_DATE;
                case 1 :
                    return ORDER_BY_NETWORK;
                case 2 :
                    return ORDER_BY_DOWNLOAD;
                case 3 :
                    return ORDER_BY_UPLOAD;
                case 4 :
                    return ORDER_BY_PING;
                default:
                    return ORDER_BY_DATE;
            }
        }
    }

    private final SortOrder sortOrder;

    public SpeedTestEntryComparator(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(SpeedTestEntry t1, SpeedTestEntry t2) {
        return compareByOrder(t1, t2, sortOrder.toInteger());
    }

    /**
     * Returns
     * <p>1 : t1 is less than t2</p>
     * <p>0 : t1 equals t2</p>
     * <p>-1 : t1 is greater than t2</p>
     * For ping the values are compared the other way round, so lower pings come first.
     */
    private int compareByOrder(SpeedTestEntry t1, SpeedTestEntry t2, int orderBy) {
        long ite1 = 0;
        long ite2 = 0;

        // Network codes are MOBILE 0 and WIFI 1, so with larger values first, WiFi entries sort
        // before mobile ones.
        if (SortOrder.ORDER_BY_NETWORK.toInteger() == orderBy) {
            ite1 = t1.getNetworkType().getValue();
            ite2 = t2.getNetworkType().getValue();
        } else if (SortOrder.ORDER_BY_DATE.toInteger() == orderBy) {
            ite1 = t1.getTime();
            ite2 = t2.getTime();
        } else if (SortOrder.ORDER_BY_DOWNLOAD.toInteger() == orderBy) {
            ite1 = t1.getDownlinkThroughput();
            ite2 = t2.getDownlinkThroughput();
        } else if (SortOrder.ORDER_BY_UPLOAD.toInteger() == orderBy) {
            ite1 = t1.getUplinkThroughput();
            ite2 = t2.getUplinkThroughput();
        } else if (SortOrder.ORDER_BY_PING.toInteger() == orderBy) {
            // Swapping t1 and t2 reverses the order for ping only. The cast to long drops the
            // fraction, so minimum pings of 12.7 and 12.2 both become 12 and compare as equal.
            ite1 = (long)t2.getPingMin();
            ite2 = (long)t1.getPingMin();
        }

        // A larger first value yields -1. For example, times 2000 and 1000 give -1, which places
        // the newer entry first.
        if (ite1 > ite2) {
            return -1;
        } else if (ite1 == ite2) {
            return 0;
        } else {
            return 1;
        }
    }
}
