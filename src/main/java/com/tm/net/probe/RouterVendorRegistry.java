/*
 * Lazily created singleton that maps a MAC address's vendor prefix (its first six hex digits,
 * padded with six zeros) to a router vendor. Construction fills the map from two '#'-separated
 * preference strings, or seeds built-in defaults and saves them when the Easybox string is empty.
 * register adds a prefix and persists the map. lookup normalizes an address the same way and
 * answers UNKNOWN for null, malformed or unknown input. Only EASYBOX and FRITZBOX entries are
 * written back, at most 100 of each.
 */
package com.tm.net.probe;

import com.tm.prefs.PrefsKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * RouterVendorRegistry : prefix to vendor map
 */
public class RouterVendorRegistry {

	private static RouterVendorRegistry instance;

	/**
	 * Creates the registry on the first call and returns that same instance on every later call.
	 */
	public static RouterVendorRegistry getInstance() {
		if (instance == null) {
			instance = new RouterVendorRegistry();
		}
		return instance;
	}

	public enum RouterVendor {
		FRITZBOX, EASYBOX, UNKNOWN, NOT_SUPPORTED
	}

	// mac-prefix to vendor
	private HashMap<String, RouterVendor> prefixVendors = new HashMap<String, RouterVendor>();

	private RouterVendorRegistry() {
		ensureLoaded();
	}

	private void ensureLoaded(){
		// A non-empty map counts as loaded, so loading never runs a second time.
		if (prefixVendors != null && prefixVendors.isEmpty() == false) {
			// already loaded
		}
		else {
			loadDefaults();
		}
	}

	public void register(String macAddr, RouterVendor v) {
		// Null and this exact address string are ignored, and nothing is saved for them.
		if (macAddr == null || macAddr.equals("02:00:00:00:00:00")) {
			return; // ignore
		}
		// Only colons are stripped, and case is kept: "00:23:08:aa:bb:cc" becomes "002308aabbcc",
		// 12 characters long, giving prefix "002308000000". Dash-separated input stays 17
		// characters long and is rejected.
		String norm = macAddr.trim().replace(":", "");
		if (norm.length() != 12) {
			return;
		}
		// use first 3 byte(MSB) as OUI from mac address
		String prefix = norm.substring(0, 6) + "000000";
		if (prefix != null && prefixVendors != null) {
			if (prefixVendors.containsKey(prefix) == false) {
				// The first vendor stored for a prefix wins, and later registrations never
				// overwrite it.
				prefixVendors.put(prefix, v);
			}
		}
		// Runs even when the prefix was already present.
		saveToPreferences();
	}

	public RouterVendor lookup(String macAddr) {
		if (macAddr == null) {
			return RouterVendor.UNKNOWN;
		}
		String norm = macAddr.trim().replace(":", "");
		if (norm.length() != 12) {
			return RouterVendor.UNKNOWN;
		}
		// use first 3 byte(MSB) as OUI from mac address
		String prefix = norm.substring(0, 6) + "000000";
		// Matching is case-sensitive against stored keys, so lowercase hex misses uppercase
		// entries such as "8A252C000000".
		if (prefixVendors.containsKey(prefix)) {
			return prefixVendors.get(prefix);
		}
		return RouterVendor.UNKNOWN;
	}

	private void loadDefaults() {

		if (prefixVendors == null) {
			prefixVendors = new HashMap<String, RouterVendor>();
		}
		// nothing stored yet
		if (PrefsKeys.getOuiEasybox().length() == 0) {
			// defaults
			prefixVendors.put("002308000000", RouterVendor.EASYBOX); // Easybox
			prefixVendors.put("8A252C000000", RouterVendor.EASYBOX); // Easybox
			prefixVendors.put("944A0C000000", RouterVendor.EASYBOX); // Easybox
			prefixVendors.put("507E5D000000", RouterVendor.EASYBOX); // Easybox
			prefixVendors.put("00264D000000", RouterVendor.EASYBOX); // Easybox
			prefixVendors.put("00040E000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("00150C000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("001A4F000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("001C4A000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("001F3F000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("0024FE000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("0896D7000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("246511000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("3431C4000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("3481C4000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("5C4979000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("9CC7A6000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("BC0543000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("C02506000000", RouterVendor.FRITZBOX); // Fritz!Box
			prefixVendors.put("C80E14000000", RouterVendor.FRITZBOX); // Fritz!Box
			saveToPreferences();
		}
		else {
			// The branch depends only on the Easybox string. If that string is non-empty, both
			// lists are loaded, even when the Fritzbox one is empty.
			loadPrefixes(PrefsKeys.getOuiEasybox(), RouterVendor.EASYBOX);
			loadPrefixes(PrefsKeys.getOuiFritzbox(), RouterVendor.FRITZBOX);
		}
	}

	private void loadPrefixes(String macList, RouterVendor v) {
		if (macList != null && macList.length() > 0) {
			// Keys are taken verbatim, without normalization. Empty pieces from doubled or leading
			// '#' are skipped below, and String.split drops trailing empties.
			String sub[] = macList.split("#");
			if (sub.length > 0) {
				for (String mac : sub) {
					if (mac.length() > 0) {
						if (prefixVendors.containsKey(mac) == false) {
							prefixVendors.put(mac, v);
						}
					}
				}
			}
		}
	}

	private void saveToPreferences() {
		if (this.prefixVendors != null && prefixVendors.isEmpty() == false) {
			final StringBuilder bFritzboxl = new StringBuilder(256);
			final StringBuilder bEasyboxl = new StringBuilder(256);
			// These counters cap each saved list at 100 prefixes. Past that, HashMap iteration
			// order decides which entries survive a reload.
			int cBox = 0;
			int cFBox = 0;
			for (Map.Entry<String, RouterVendor> ve : prefixVendors.entrySet()) {
				if (ve.getValue() == RouterVendor.EASYBOX && cBox < 100) {
					bEasyboxl.append(ve.getKey());
					bEasyboxl.append("#");
					cBox++;
				}
				else {
					// Entries with any other vendor stay in memory only, and they are not restored
					// after a restart.
					if (ve.getValue() == RouterVendor.FRITZBOX && cFBox < 100) {
						bFritzboxl.append(ve.getKey());
						bFritzboxl.append("#");
						cFBox++;
					}
				}
			}
			PrefsKeys.setOuiEasybox(bEasyboxl.toString());
			PrefsKeys.setOuiFritzbox(bFritzboxl.toString());
		}
	}

}
