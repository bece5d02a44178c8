package com.tm.wifi;

import com.tm.config.NetPerformConfig;
import com.tm.monitoring.Monitor;

public class ValueFilter {

	/**
	 * @return the filtered value of the current SSID
	 */
	public static String getFilteredValue(String wifiSSID) {
		NetPerformConfig config = Monitor.getConfiguration();
		return filterValue(wifiSSID, config.getWifiSsidFilter(), config.getWifiSsidMask());
	}

	// Keeps the SSID only if it starts with one of the patterns; a set mask replaces a kept SSID
	static String filterValue(String wifiSSID, String[] patterns, String mask) {
		if (wifiSSID != null && wifiSSID.length() >= 1) {
			// Surrounding quotes are removed after trimming, so a quoted SSID such as "\"Home\""
			// is matched as Home; spaces inside the quotes are kept.
			wifiSSID = stripQuotes(wifiSSID.trim());
			String result = "";

			// With no patterns configured nothing can match, so every SSID is filtered to an empty
			// string.
			if (patterns != null && patterns.length > 0) {
				for (String pattern : patterns) {
					if (wifiSSID.startsWith(pattern)) {
						result = wifiSSID;
						break;
					}
				}
			}

			// The mask is applied only to a kept SSID; a filtered-out SSID stays empty.
			if (mask != null && mask.length() > 0 && result.length() > 0) {
				result = mask;
			}

			return result;
		}
		return "";
	}

	private static String stripQuotes(String result) {
		if (result.startsWith("\"")) {
			result = result.substring(1);
		}
		if (result.endsWith("\"")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

}
