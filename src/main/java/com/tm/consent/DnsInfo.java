/*
 * Collects the DNS servers of the first connected network that has link properties and appends
 * them to a report buffer as a dnsIP{...} block. appendDnsInfo calls getDnsServers, which returns
 * an empty list below SDK 21. It then passes the list to appendDnsAddresses, which writes nothing
 * at all when the list is empty.
 */
package com.tm.consent;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.tm.diagnostics.Encoder;
import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.Monitor;
import com.tm.system.api.ConnectivitySource;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to gather DNS servers information.
 */
public class DnsInfo {

    public static List<InetAddress> getDnsServers() {
        if (ServiceRegistry.getSdkVersion()>= 21) {
            return fetchDnsServers();
        }
        return Collections.emptyList();
    }

    /**
     * Walks the networks from the connectivity source and stops at the first one that is connected
     * and has non-null link properties; disconnected networks and networks without link properties
     * are skipped. Any exception is logged and the empty list is returned, because the assignment
     * is immediately followed by break.
     */
    private static List<InetAddress> fetchDnsServers() {
        List<InetAddress> dnsAddresses = Collections.emptyList();
        try {
            ConnectivitySource cm = ServiceRegistry.getConnectivityApi();
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    LinkProperties linkProperties = cm.getLinkProperties(network);
                    if (linkProperties != null) {
                        dnsAddresses = linkProperties.getDnsServers();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return dnsAddresses;
    }

    public static void appendDnsInfo(StringBuilder data) {
        List<InetAddress> dnsAddresses;
        dnsAddresses = getDnsServers();
        appendDnsAddresses(data, dnsAddresses);
    }

    /**
     * Writes nothing for null or empty input. Two servers a and b produce dnsIP{a#b}, each host
     * address passed through Encoder.encode.
     */
    static void appendDnsAddresses(StringBuilder data, Collection<InetAddress> dnsAddresses) {
        if (dnsAddresses == null || dnsAddresses.isEmpty()) return;
        // This is only a starting capacity of 16 characters per server; the builder grows if the
        // encoded addresses are longer.
        StringBuilder list = new StringBuilder(dnsAddresses.size() * 16);
        Iterator<InetAddress> iterator = dnsAddresses.iterator();
        if (iterator.hasNext()) {
            list.append(Encoder.encode(iterator.next().getHostAddress()));
            while (iterator.hasNext()) {
                list.append("#").append(Encoder.encode(iterator.next().getHostAddress()));
            }
        }
        data.append("dnsIP{").append(list.toString()).append("}");
    }
}
