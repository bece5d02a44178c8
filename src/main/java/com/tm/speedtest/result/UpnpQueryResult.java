/*
 * Parses a reply made of header text and XML elements into the QueryResult fields plus a server
 * header, WAN access type, physical link status, and an error code with description. Each value
 * lies between a start key and the next end key after it and is trimmed. parseResponse returns
 * true if any start key is present. A number that fails to parse throws, is logged, and makes it
 * return false, with the fields set before it kept.
 */
package com.tm.speedtest.result;

import com.tm.monitoring.Monitor;
import com.tm.wifi.WifiInfoSnapshot;

public class UpnpQueryResult extends QueryResult {

    private static final String KEY_SERVER = "SERVER:";
    private static final String KEY_CONNECTION = "CONNECTION";
    private static final String KEY_UPNP = "UPnP/1.0";
    private static final String KEY_ERROR_CODE = "<errorCode>";
    private static final String KEY_ERROR_CODE_END = "</errorCode>";
    private static final String KEY_ERROR_DESCRIPTION = "<errorDescription>";
    private static final String KEY_ERROR_DESCRIPTION_END = "</errorDescription>";
    private static final String KEY_ACCESS_TYPE = "<NewWANAccessType>";
    private static final String KEY_ACCESS_TYPE_END = "</NewWANAccessType>";
    private static final String KEY_UPLOAD = "<NewLayer1UpstreamMaxBitRate>";
    private static final String KEY_UPLOAD_END = "</NewLayer1UpstreamMaxBitRate>";
    private static final String KEY_DOWNLOAD = "<NewLayer1DownstreamMaxBitRate>";
    private static final String KEY_DOWNLOAD_END = "</NewLayer1DownstreamMaxBitRate>";
    private static final String KEY_LINK_STATUS = "<NewPhysicalLinkStatus>";
    private static final String KEY_LINK_STATUS_END = "</NewPhysicalLinkStatus>";

    private String accessType = "";
    private String physicalLinkStatus = "";
    private String serverHeader = "";
    /**
     * -1 means no error code has been parsed.
     */
    private int errorCode = -1;
    private String errorDescription = "";
    /**
     * Evaluated once at construction while errorCode is still -1, so it starts false; only a
     * parsed error code changes it.
     */
    private boolean hasError = errorCode != -1;

    public UpnpQueryResult(WifiInfoSnapshot context) {
        super(context, QueryType.UPNP_QUERY);
    }

    @Override
    public boolean parseResponse(String reply) {
        // The raw reply is kept even when parsing fails or throws.
        this.response = reply;

        try {
            if (reply != null && reply.length() > 0) {
                boolean success = false;
                int startIndex = reply.indexOf(KEY_SERVER);
                // The header value runs up to the next CONNECTION. For example, "SERVER: Linux
                // UPnP/1.0 Box CONNECTION: close" gives serverHeader "Linux UPnP/1.0 Box".
                int endIndex = reply.indexOf(KEY_CONNECTION, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_SERVER.length();

                    this.serverHeader = reply.substring(startIndex, endIndex).trim();
                }

                // Checked after the shift, so a found key counts toward success even when no
                // CONNECTION follows it, while a missing key stays -1.
                success |= startIndex >= 0;

                // The search restarts from the beginning of the reply, so the device model is the
                // text after the UPnP key up to CONNECTION; in the example above that is "Box".
                startIndex = reply.indexOf(KEY_UPNP);
                endIndex = reply.indexOf(KEY_CONNECTION, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_UPNP.length();

                    this.deviceModel = reply.substring(startIndex, endIndex).trim();
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_ERROR_CODE);
                endIndex = reply.indexOf(KEY_ERROR_CODE_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_ERROR_CODE.length();

                    this.errorCode = Integer.parseInt(reply.substring(startIndex, endIndex).trim());
                    // Any parsed code of 0 or more marks the result as an error, while a negative
                    // code leaves hasError false.
                    this.hasError = this.errorCode >= 0;
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_ERROR_DESCRIPTION);
                endIndex = reply.indexOf(KEY_ERROR_DESCRIPTION_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_ERROR_DESCRIPTION.length();

                    this.errorDescription = reply.substring(startIndex, endIndex).trim();
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_ACCESS_TYPE);
                endIndex = reply.indexOf(KEY_ACCESS_TYPE_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_ACCESS_TYPE.length();
                    this.accessType = reply.substring(startIndex, endIndex).trim();
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_UPLOAD);
                endIndex = reply.indexOf(KEY_UPLOAD_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_UPLOAD.length();
                    // Stored as given, unlike HttpQueryResult, which scales by 1000.
                    this.uplinkBitrate = Long.parseLong(reply.substring(startIndex, endIndex).trim());
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_DOWNLOAD);
                endIndex = reply.indexOf(KEY_DOWNLOAD_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_DOWNLOAD.length();
                    this.downlinkBitrate = Long.parseLong(reply.substring(startIndex, endIndex).trim());
                }

                success |= startIndex >= 0;

                startIndex = reply.indexOf(KEY_LINK_STATUS);
                endIndex = reply.indexOf(KEY_LINK_STATUS_END, startIndex);

                if (endIndex > startIndex && startIndex >= 0) {
                    startIndex += KEY_LINK_STATUS.length();
                    this.physicalLinkStatus = reply.substring(startIndex, endIndex).trim();
                }

                // Success means at least one of the eight start keys was found, even if none of
                // them yielded a value.
                success |= startIndex >= 0;
                return success;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }

        // Reached for a null or empty reply and after any exception.
        return false;
    }
}
