/*
 * Parses an HTTP reply page for a hardware version key and upstream and downstream bandwidth keys.
 * Each value runs from the end of its key to the next "</p>", is trimmed, and is stored in the
 * inherited QueryResult fields. Bandwidth values are multiplied by BITRATEMULTIPLIER.
 */
package com.tm.speedtest.result;

import com.tm.monitoring.Monitor;
import com.tm.wifi.WifiInfoSnapshot;

public class HttpQueryResult extends QueryResult {

    private static final String KEY_HARDWARE_VERSION = "IAD.1.EasyBox.1.HardwareVersion:";
    private static final String KEY_UPLOAD = "IAD.1.DSLBandwidth.1.UpStream:";
    private static final String KEY_DOWNLOAD = "IAD.1.DSLBandwidth.1.DownStream:";
    // the reported bandwidth values are multiplied by 1000
    private static final long BITRATEMULTIPLIER = 1000L;

    public HttpQueryResult(WifiInfoSnapshot context) {
        super(context, QueryType.HTTP_QUERY);
    }

    @Override
    public boolean parseResponse(String reply) {
        // The raw reply is stored before any check, so toString shows it even when parsing fails
        // or throws.
        this.response = reply;

        try {
            if (reply != null && reply.length() > 0) {
                boolean success = false;
                int startIndex = reply.indexOf(KEY_HARDWARE_VERSION);
                // Searching from startIndex finds the first "</p>" after the key. When the key is
                // missing, indexOf treats -1 as a search from the start, and the startIndex check
                // below rejects that match.
                int endIndex = reply.indexOf("</p>", startIndex);
                // Finding the key is enough for success; a key with no "</p>" after it still
                // counts even though no value is taken.
                success |= startIndex >= 0;
                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_HARDWARE_VERSION.length();
                    this.deviceModel = reply.substring(startIndex, endIndex).trim();
                }
                startIndex = reply.indexOf(KEY_UPLOAD);
                endIndex = reply.indexOf("</p>", startIndex);
                success |= startIndex >= 0;
                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_UPLOAD.length();
                    // A non-numeric value throws NumberFormatException, which the catch logs
                    // before returning false, and fields assigned earlier keep their values. For
                    // example, "UpStream: 2048" yields 2048000.
                    this.uplinkBitrate = Long.parseLong(reply.substring(startIndex, endIndex).trim()) * BITRATEMULTIPLIER;
                }
                startIndex = reply.indexOf(KEY_DOWNLOAD);
                endIndex = reply.indexOf("</p>", startIndex);
                success |= startIndex >= 0;
                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_DOWNLOAD.length();
                    this.downlinkBitrate = Long.parseLong(reply.substring(startIndex, endIndex).trim()) * BITRATEMULTIPLIER;
                }
                // True when at least one of the three keys appears anywhere in the reply.
                return success;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }

        // Reached for a null or empty reply and after any exception.
        return false;
    }
}
