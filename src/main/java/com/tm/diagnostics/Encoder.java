package com.tm.diagnostics;

import android.net.NetworkInfo;

import com.tm.message.JsonBuilder;
import com.tm.sim.SimInfo;

/**
 * Prepares values for the key{value} report text, where braces delimit the values.
 */
public class Encoder {

    private Encoder() {
    }

    /**
     * Masks braces and control characters the way JsonStringer writes text values, so the value
     * can be placed between braces by hand. Null gives an empty string.
     */
    public static String encode(String value) {
        // Null and the empty string give the same output.
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Braces become marker text, so a value with a brace cannot close its key{value} field
            // early.
            if (c == '{') {
                out.append("#$b1$#");
            } else if (c == '}') {
                out.append("#$b2$#");
            } else if (c <= '\u001f') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Slot and MCC/MNC of a SIM, under the keys SimInfo uses in its own JSON; the subscription id is
     * left to the caller. A null SimInfo (no matching SIM) gives an empty builder.
     */
    public static JsonBuilder encodeSimState(SimInfo simInfo) {
        JsonBuilder builder = new JsonBuilder();
        // An empty builder instead of null, so callers can add the subscription id without a null
        // check.
        if (simInfo == null) {
            return builder;
        }
        builder.putInt("ssi", simInfo.getSimSlotIndex())
               .putInt("mcc", simInfo.getMcc())
               .putInt("mnc", simInfo.getMnc());
        return builder;
    }

    /**
     * The state of one network. A null NetworkInfo (no network) gives an empty builder.
     */
    @SuppressWarnings("deprecation")
    public static JsonBuilder encode(NetworkInfo info) {
        JsonBuilder builder = new JsonBuilder();
        if (info == null) {
            return builder;
        }
        // getReason and getExtraInfo can return null; they are passed to putString as they are.
        builder.putInt("type", info.getType())
               .putString("typeName", info.getTypeName())
               .putInt("subtype", info.getSubtype())
               .putString("subtypeName", info.getSubtypeName())
               .putString("state", String.valueOf(info.getState()))
               .putString("detailedState", String.valueOf(info.getDetailedState()))
               .putString("reason", info.getReason())
               .putString("extra", info.getExtraInfo())
               .putBoolean("available", info.isAvailable())
               .putBoolean("connected", info.isConnected())
               .putBoolean("roaming", info.isRoaming())
               .putBoolean("failover", info.isFailover());
        return builder;
    }
}
