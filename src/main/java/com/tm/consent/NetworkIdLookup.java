package com.tm.consent;

import android.os.Process;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the platform's fixed system uids, written like the fixed names of NetworkIdNames.
 */
public class NetworkIdLookup {

    private static final Map<Integer, String> names;

    static {
        final Map<Integer, String> map = new HashMap<>();
        map.put(Process.ROOT_UID, "system.android.root");
        map.put(Process.SYSTEM_UID, "system.android.system");
        map.put(Process.PHONE_UID, "system.android.radio");
        map.put(Process.BLUETOOTH_UID, "system.android.bluetooth");
        map.put(Process.LOG_UID, "system.android.log");
        map.put(Process.WIFI_UID, "system.android.wifi");
        map.put(Process.NFC_UID, "system.android.nfc");
        map.put(Process.SHELL_UID, "system.android.shell");
        // Unmodifiable, so getNames can hand out the shared map without callers changing it.
        names = Collections.unmodifiableMap(map);
    }

    public static Map<Integer, String> getNames() {
        return names;
    }

    /**
     * @return the name, or null for an id that is not a fixed system uid
     */
    public static String lookup(int id) {
        // The id is boxed for the lookup; any uid outside the eight fixed ones, app uids included,
        // gives null.
        return names.get(id);
    }
}
