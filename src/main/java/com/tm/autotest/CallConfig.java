/*
 * Stores the settings of an automated call test as typed entries in the inherited property bag,
 * keyed by "core.call.*" strings. Each setter and getter handles one key. readJson copies the keys
 * present in a JSON object through the setters, and toJson writes every key back under the same
 * names, so the two round-trip. writeTo emits a compact "callCfg" object for reports. The call
 * direction decides which fields matter: outgoing uses the single MO number and duration, and
 * incoming uses the MT number list and duration.
 */
package com.tm.autotest;

import android.text.TextUtils;

import com.tm.consent.DataCodec;
import com.tm.consent.PropertyBag;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;

import org.json.JSONObject;

public class CallConfig extends PropertyBag {

    /**
     * The default MT list holds one empty entry, so an unset key yields a one-element array rather
     * than an empty one.
     */
    private static final String[] defaultNumbers = { "" };
    /**
     * The direction is stored as its enum ordinal, and an unset value means outgoing (ordinal 0).
     */
    private static final int defaultCallGen = CallDirection.MO_CALL.ordinal();

    public enum CallDirection {
        MO_CALL,
        MT_CALL
    }

    public void setCallGen(CallDirection callGen) {
        put("core.call.gen", callGen.ordinal());
    }

    public CallDirection getCallGen() {
        // The stored int indexes CallDirection.values() directly, so only 0 or 1 are valid, and
        // any other stored value throws here.
        return CallDirection.values()[getInt("core.call.gen", defaultCallGen)];
    }

    public void setMoDuration(long duration) {
        put("core.call.mo.dur", duration);
    }

    long getMoDuration() {
        return getLong("core.call.mo.dur", 0);
    }

    public void setMoNumber(String number) {
        put("core.call.mo.num", number);
    }

    String getMoNumber() {
        return getString("core.call.mo.num", "");
    }

    public void setMtNumbers(String[] numbers) {
        put("core.call.mt.num", numbers);
    }

    String[] getMtNumbers() {
        return getStringArray("core.call.mt.num", defaultNumbers);
    }

    public void setMtDuration(long duration) {
        put("core.call.mt.dur", duration);
    }

    long getMtDuration() {
        return getLong("core.call.mt.dur", 0);
    }

    public void setMute(boolean mute) {
        put("core.call.mute", mute);
    }

    boolean isMute() {
        return getBoolean("core.call.mute", false);
    }

    /**
     * -1 is returned when no battery limit was set.
     */
    int getBatteryLimit() { return getInt("core.call.battlimit", -1); }

    public void setBatteryLimit(int value) {
        put("core.call.battlimit", value);
    }

    public void readJson(JSONObject jo)
    {
        try {
            // A null or empty object leaves every setting untouched, and keys missing from the
            // object keep their current values.
            if (jo != null && jo.length() > 0) {
                if (jo.has("core.call.gen")) {
                    // An ordinal outside 0..1 throws inside the try, which logs the error and
                    // skips every key after this one.
                    setCallGen(CallDirection.values()[jo.optInt("core.call.gen", defaultCallGen)]);
                }
                if (jo.has("core.call.mo.dur")) {
                    setMoDuration(jo.optLong("core.call.mo.dur", 0));
                }
                if (jo.has("core.call.mo.num")) {
                    setMoNumber(jo.optString("core.call.mo.num", ""));
                }
                if (jo.has("core.call.mt.dur")) {
                    setMtDuration(jo.optLong("core.call.mt.dur", 0));
                }
                if (jo.has("core.call.mt.num")) {
                    // A value that is not a JSON array falls back to the default numbers.
                    setMtNumbers(DataCodec.getStringArray(jo, "core.call.mt.num", defaultNumbers));
                }
                if (jo.has("core.call.mute")) {
                    // Mute is exchanged as an integer flag where 1 means muted, matching the 1/0
                    // encoding in toJson.
                    setMute(jo.optInt("core.call.mute") == 1);
                }
                if (jo.has("core.call.battlimit")) {
                    setBatteryLimit(jo.optInt("core.call.battlimit", -1));
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    JSONObject toJson()
    {
        JSONObject jo = new JSONObject();

        try {
            jo.put("core.call.gen", getCallGen().ordinal());
            jo.put("core.call.mo.dur", getMoDuration());
            jo.put("core.call.mo.num", getMoNumber());
            jo.put("core.call.mt.dur", getMtDuration());
            jo.put("core.call.mt.num", DataCodec.toJsonArray(getMtNumbers()));
            jo.put("core.call.mute", isMute() ? 1 : 0);
            jo.put("core.call.battlimit", getBatteryLimit());
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return jo;
    }

    void writeTo(JsonBuilder jb) {
        JsonBuilder callJB = new JsonBuilder();

        callJB.putInt("ct", getCallGen().ordinal())
                .putBoolean("mute", isMute())
                .putInt("bl", getBatteryLimit());

        long dur;
        String nums;
        // Example: an incoming direction with MT numbers {"111","222"} writes msisdn "111|222" and
        // the MT duration, while an outgoing direction writes the single MO number and the MO
        // duration.
        boolean isOutgoing = getCallGen() == CallDirection.MO_CALL;
        if (isOutgoing) {
            dur = getMoDuration();
            nums = getMoNumber();
        } else {
            dur = getMtDuration();
            nums = TextUtils.join("|", getMtNumbers());
        }

        callJB.putLong("dur", dur)
                .putString("msisdn", nums);

        jb.putObject("callCfg", callJB);
    }
}
