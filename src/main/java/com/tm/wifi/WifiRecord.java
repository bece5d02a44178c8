/*
 * Holds one access point found by scan or configuration. WifiCollector creates it, sets
 * capabilities and configuration as it merges entries, and then calls toRecordString.
 */
package com.tm.wifi;

import android.net.wifi.WifiConfiguration;

import com.tm.timeutil.DateUtil;

class WifiRecord
{
    private final long       timestamp;
    private final String     bssid;
    private final String     ssid;
    private String           capabilities  = "";
    private WifiConfiguration configuration = null;

    WifiRecord(long timestamp, String bssid, String ssid)
    {
        this.timestamp = timestamp;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    void setCapabilities(String capabilities)
    {
        this.capabilities = capabilities;
    }

    void setConfiguration(WifiConfiguration configuration)
    {
        this.configuration = configuration;
    }

    String toRecordString()
    {
        // With neither BSSID nor SSID nothing is written, so the record adds nothing to the
        // combined entry.
        if (bssid == null && ssid == null)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append("wai{");
        sb.append("t{").append(DateUtil.formatTimestamp(this.timestamp)).append("}");
        // Empty fields are left out, so a record may be just wai{t{...}bssid{...}cap{...}}.
        if (this.bssid != null && bssid.length() > 0)
        {
            sb.append("bssid{").append(bssid).append("}");
        }
        if (this.ssid != null && ssid.length() > 0)
        {
            sb.append("ssid{").append(ssid).append("}");
        }
        if (this.capabilities != null && capabilities.length() > 0)
        {
            sb.append("cap{").append(capabilities).append("}");
        }
        if (configuration != null && configuration.allowedKeyManagement != null
                && configuration.allowedKeyManagement.size() > 0)
        {
            String km = configuration.allowedKeyManagement.toString();
            if (km != null)
            {
                // allowedKeyManagement is a BitSet whose toString gives {1, 2}; stripping the
                // braces turns this into km{1, 2}.
                km = km.replace("{", "");
                km = km.replace("}", "");
                sb.append("km{").append(km).append("}");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
