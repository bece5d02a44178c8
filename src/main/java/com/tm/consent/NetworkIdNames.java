/*
 * Maps numeric network or app ids to display names, checking a fixed table first and then
 * NetworkIdLookup.
 */
package com.tm.consent;

import java.util.HashMap;
import java.util.Map;

public class NetworkIdNames {
    /**
     * Public and mutable, so entries added elsewhere affect both methods.
     */
    public static Map<Integer, String> knownNames = new HashMap<>();

    static {
        knownNames.put(-5, "Tethering Traffic");
        knownNames.put(-4, "uninstalled");
        knownNames.put(1, "Total Traffic");
        knownNames.put(2, "Debug Mobile Traffic");
        knownNames.put(3, "Debug AppSum Traffic");
        knownNames.put(4, "Debug Diff Traffic");
        knownNames.put(5, "Tethering WiFi");
        knownNames.put(6, "System Traffic");
        knownNames.put(7, "Tethering USB");
        knownNames.put(10, "Tethering Bluetooth");
        knownNames.put(11, "Tethering");
        knownNames.put(1013, "system.android.media");
        knownNames.put(1019, "system.android.drm");
    }

    public static boolean isKnownId(int id) {
        boolean known;
        // Ids above 10000 are reported as unknown without any lookup, before the table is
        // consulted.
        if (id > 10000) {
            known = false;
        } else if (knownNames.containsKey(id)) {
            known = true;
        } else {
            known = NetworkIdLookup.getNames().get(id) != null;
        }

        return known;
    }

    /**
     * Unlike isKnownId, applies no 10000 cutoff: it tries the table, then NetworkIdLookup.lookup,
     * and falls back to "Unknown" if both give null, so it never returns null.
     */
    public static String getName(int id) {
        String name = null;
        if (knownNames.containsKey(id)) {
            name = knownNames.get(id);
        } else {
            name = NetworkIdLookup.lookup(id);
        }

        if (name == null) {
            name = "Unknown";
        }

        return name;
    }
}
