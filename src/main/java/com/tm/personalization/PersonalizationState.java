/*
 * Base of the personalization states: it holds a type, an activation timestamp, the current State,
 * the resultFlag and three flags. These are stored to and read from JSON and rendered as a log
 * string whose tail each subclass supplies through appendDetails. PersonalizationManager saves
 * these objects through toJson, and PersonalizationStateFactory builds them and calls fromJson.
 */
package com.tm.personalization;

import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;
import com.tm.monitoring.Monitor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationState {
    public enum Type {
        NONE, USER_ONLY, GROUP
    }

    public Type type = Type.NONE;

    private long timestamp = 0;
    /**
     * Current personalisation state for given mode.
     */
    public State state = State.OFF_MANUAL;

    /**
     * Flag to clear the random ids when personalization is switched off.
     */
    boolean resultFlag = false;

    public boolean y2Enabled = false;
    public boolean y1Enabled = false;
    public boolean y3Enabled = false;
    public String pendingData = "";

    /**
     * These key names together with "t" form the stored JSON format; renaming any of them makes
     * fromJson skip that field in data saved before the change.
     */
    private String timestampKey = "ts";
    private String y1Key = "y1";
    private String y2Key = "y2";
    private String y3Key = "y3";
    private String stateKey = "s";
    private String resultKey = "res";

    /**
     * The timestamp starts at the current time, and fromJson may overwrite it.
     */
    PersonalizationState() {
        this.timestamp = SystemStats.getCurrentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        // Two states are equal when type and timestamp match. The State, flags and pending data
        // are not compared, and hashCode uses the same two fields.
        if (o instanceof PersonalizationState) {
            final PersonalizationState state = (PersonalizationState) o;
            return state.timestamp == this.timestamp && state.type == this.type;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            // Enums are stored by ordinal, so reordering Type or State changes the meaning of
            // saved data.
            json.put("t", type.ordinal());
            json.put(timestampKey, timestamp);
            json.put(stateKey, state.ordinal());

            // Flags are written only when true, and fromJson leaves absent flags at their current
            // value, which is false for a new instance. For example, a USER_ONLY state switched ON
            // with only y1 set stores {"t":1,"ts":...,"s":2,"y1":1}.
            if (resultFlag) {
                json.put(resultKey, 1);
            }

            if (y2Enabled) {
                json.put(y2Key, 1);
            }

            if (y1Enabled) {
                json.put(y1Key, 1);
            }

            if (y3Enabled) {
                json.put(y3Key, 1);
            }
        } catch (JSONException e) {
            Monitor.logError(e);
        }

        return json;
    }

    void fromJson(JSONObject json) {
        try {
            if (json.has("t")) {
                // An ordinal outside Type's range throws ArrayIndexOutOfBoundsException, which
                // passes out of this method to the caller.
                type = Type.values()[json.getInt("t")];
            }

            if (json.has(timestampKey)) {
                // A missing timestamp keeps the one set at construction, which is the creation
                // time.
                timestamp = json.getLong(timestampKey);
            }

            if (json.has(y2Key)) {
                y2Enabled = json.getInt(y2Key) == 1;
            }

            if (json.has(y1Key)) {
                y1Enabled = json.getInt(y1Key) == 1;
            }

            if (json.has(y3Key)) {
                y3Enabled = json.getInt(y3Key) == 1;
            }

            if (json.has(stateKey)) {
                state = State.values()[json.getInt(stateKey)];
            }

            if (json.has(resultKey)) {
                resultFlag = json.getInt(resultKey) == 1;
            }
        } catch (JSONException e) {
            Monitor.logError(e);
        }
    }

    final String toLogString() {
        final StringBuilder builder = new StringBuilder(1024);
        builder.append("{");
        {
            builder.append("v{");
            // The log string begins with a fixed format number and then lists the fields. For
            // example, {v{3}acTs{...}type{1}y1En{1}y2En{0}y3En{0}state{2}res{0}} is a USER_ONLY
            // state switched ON with y1 set.
            builder.append(3);
            builder.append("}");

            builder.append("acTs{");
            builder.append(DateUtil.formatDate(new Date(timestamp)));
            builder.append("}");

            builder.append("type{");
            builder.append(type.ordinal());
            builder.append("}");

            builder.append("y1En{");
            builder.append(y1Enabled ? 1 : 0);
            builder.append("}");

            builder.append("y2En{");
            builder.append(y2Enabled ? 1 : 0);
            builder.append("}");

            builder.append("y3En{");
            builder.append(y3Enabled ? 1 : 0);
            builder.append("}");

            builder.append("state{");
            builder.append(state.ordinal());
            builder.append("}");

            builder.append("res{");
            builder.append(resultFlag ? 1 : 0);
            builder.append("}");

            // Subclass details go last, inside the outer braces.
            appendDetails(builder);
        }
        builder.append("}");

        return builder.toString();
    }

    protected abstract void appendDetails(StringBuilder builder);

    /**
     * Current personalisation state
     */
    public enum State {
        /**
         * Switched off locally
         */
        OFF_MANUAL,

        /**
         * Switched off remotely
         */
        OFF_REMOTE,

        /**
         * Switched on
         */
        ON,

        /**
         * Updated personalization
         */
        UPDATED
    }
}
