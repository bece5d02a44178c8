/*
 * Picks the preferred connection from a list: an entry flagged as WiFi wins outright, otherwise
 * the entry whose network class has the highest rank in a fixed table. The list is scanned twice,
 * first for the WiFi flag and then for ranks. getRank reads the static rank table, which is filled
 * when the class loads.
 */
package com.tm.consent;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.monitoring.Monitor;
import com.tm.net.probe.ConnectionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetworkTechnologyCalculator {
    private static final Map<NetworkClass, Integer> technologyRanks = new HashMap<>();

    public static ConnectionInfo selectBestNetwork(List<ConnectionInfo> connectionInfos) {
        Iterator<ConnectionInfo> wifiIterator = connectionInfos.iterator();

        while(wifiIterator.hasNext()) {
            ConnectionInfo i = wifiIterator.next();
            // The first entry with WiFi flag 1 is returned at once, whatever follows it in the
            // list.
            if (i.getWifiFlag() == 1) {
                return i;
            }
        }

        ConnectionInfo match = null;
        // Starting at -1 with a strict > means ties keep the earlier entry, and entries ranked -1
        // (UNKNOWN or unmapped classes) are never chosen; an empty list, or one holding only such
        // entries, returns null.
        int maxRank = -1;
        Iterator<ConnectionInfo> rankIterator = connectionInfos.iterator();

        while(rankIterator.hasNext()) {
            ConnectionInfo i = rankIterator.next();
            int rank = getRank(NetworkClass.fromId(i.getSignalLevel()));
            if (rank > maxRank) {
                maxRank = rank;
                match = i;
            }
        }

        return match;
    }

    private static int getRank(NetworkClass networkClass) {
        if (technologyRanks.containsKey(networkClass)) {
            return technologyRanks.get(networkClass);
        } else {
            // A class absent from the table is logged as an error and ranked -1, the same as
            // UNKNOWN, so it cannot be selected.
            NullPointerException e = new NullPointerException("NetworkTechnologyCalculator is missing the network type: " + networkClass.name());
            Monitor.logError(e);
            return -1;
        }
    }

    static {
        technologyRanks.put(NetworkClass.UNKNOWN, -1);
        technologyRanks.put(NetworkClass.GSM, 0);
        technologyRanks.put(NetworkClass.GPRS, 1);
        technologyRanks.put(NetworkClass.IDEN, 2);
        technologyRanks.put(NetworkClass.EDGE, 2);
        technologyRanks.put(NetworkClass.TD_SCDMA, 3);
        technologyRanks.put(NetworkClass.UMTS, 3);
        technologyRanks.put(NetworkClass.CDMA, 3);
        technologyRanks.put(NetworkClass.RTT, 4);
        technologyRanks.put(NetworkClass.EVDO_0, 5);
        technologyRanks.put(NetworkClass.EVDO_A, 6);
        technologyRanks.put(NetworkClass.EVDO_B, 7);
        technologyRanks.put(NetworkClass.HSPA, 8);
        technologyRanks.put(NetworkClass.HSDPA, 8);
        technologyRanks.put(NetworkClass.HSUPA, 8);
        technologyRanks.put(NetworkClass.EHRPD, 10);
        technologyRanks.put(NetworkClass.HSPAP, 9);
        technologyRanks.put(NetworkClass.LTE, 11);
        technologyRanks.put(NetworkClass.IWLAN, 12);
        technologyRanks.put(NetworkClass.LTE_CA, 13);
        technologyRanks.put(NetworkClass.NR, 14);
    }
}
