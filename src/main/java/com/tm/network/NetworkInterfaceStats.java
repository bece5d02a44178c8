/*
 * Gathers a JSON snapshot of traffic byte counters, from TrafficStats and the rows of
 * /proc/net/dev, and stores it as Monitor metadata under the tag "NetworkInterfaces". Constructing
 * an instance registers it with Monitor and takes a first snapshot; each dump takes and stores a
 * fresh one and returns its text.
 */
package com.tm.network;

import android.net.TrafficStats;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class NetworkInterfaceStats implements TaggedMessage, TaggedMessage.Dumpable {


    {
        // An instance initializer runs in every constructor, so each new object registers itself
        // again and writes a snapshot.
        Monitor monitor = Monitor.getInstance();
        monitor.addMessage(this);
        captureSnapshot();
    }


    @Override
    public StringBuilder dump() {
        String s = captureSnapshot();
        return new StringBuilder(s);
    }


    /**
     * Stores the snapshot under getTag() as a side effect and also returns it.
     */
    private String captureSnapshot() {

        JsonBuilder result = new JsonBuilder();
        JsonBuilder nw = collectStats();

        result.putObject("tcproc", nw);

        String data = result.toString();
        Monitor monitor = Monitor.getInstance();
        monitor.storeMetadata(getTag(), data);
        return data;
    }

    private JsonBuilder collectStats() {
        JsonBuilder result = new JsonBuilder();
        result.putTimestamp("ts", SystemStats.getCurrentTimeMillis());

        BufferedReader reader = null;
        String line = null;
        int n;

        try {
            // Values are "rx#tx" pairs, "sdkt" for all interfaces and "sdkm" for mobile only.
            result.putString("sdkt", String.valueOf(TrafficStats.getTotalRxBytes()) + '#' + String.valueOf(TrafficStats.getTotalTxBytes()));
            result.putString("sdkm", String.valueOf(TrafficStats.getMobileRxBytes()) + '#' + String.valueOf(TrafficStats.getMobileTxBytes()));

            reader = new BufferedReader(new FileReader("/proc/net/dev"));
            n = 0;
            while ((line = reader.readLine()) != null) {
                // the first two lines are header lines and are stored as they are
                if (n < 2) {
                    result.putString("lnp" + n, line);
                } else {
                    // A row such as "wlan0: 1200 15 0 ..." becomes "1200#15#0#...#wlan0", the
                    // counters joined by '#' with the interface name last, stored under "ln" plus
                    // the row number.
                    int k = line.indexOf(":");
                    if (k > 0) {
                        String key = line.substring(0, k).trim();
                        String value = line.substring(k + 1).trim();
                        value = value.replaceAll("\\s+", "#");
                        result.putString("ln" + n, value + '#' + key);
                    } else {
                        // Rows without a colon after the first character are kept raw under "lne"
                        // plus the row number.
                        result.putString("lne" + n, line);
                    }
                }
                n++;
            }
        } catch (Exception e) {
            Monitor.logError(e);
            // line holds the last row read, so that row is recorded with the exception text;
            // everything collected before the failure is still returned.
            if (line != null) {
                result.putString("exl", line);
            }
            result.putString("exm", e.toString());
        } finally {
            DataCodec.closeQuietly(reader);
        }

        return result;
    }

    @Override
    public String getTag() {
        return "NetworkInterfaces";
    }

    @Override
    public String getVersion() {
        return "v{1}";
    }

    @Override
    public Dumpable getDumpable() {
        return this;
    }
}
