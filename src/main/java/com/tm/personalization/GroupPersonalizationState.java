/*
 * Group variant of the personalization state that adds an optional format id to the base fields.
 * The id is written as "fmtId" in the stored JSON and as fmtId{...} at the end of the log string,
 * and both are skipped while the id is empty.
 */
package com.tm.personalization;

import android.text.TextUtils;

import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPersonalizationState extends PersonalizationState {
    private String formatId = "";

    public GroupPersonalizationState() {
        this.type = Type.GROUP;
    }

    @Override
    JSONObject toJson() {
        final JSONObject json = super.toJson();

        try {
            if (!TextUtils.isEmpty(formatId)) {
                json.put("fmtId", formatId);
            }
        } catch (JSONException e) {
            Monitor.logError(e);
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            // A missing key keeps the current value, which is empty for a new instance.
            if (json.has("fmtId")) {
                formatId = json.getString("fmtId");
            }
        } catch (JSONException e) {
            Monitor.logError(e);
        }
    }

    @Override
    protected final void appendDetails(final StringBuilder builder) {
        if (builder == null) {
            return;
        }

        if (!TextUtils.isEmpty(formatId)) {
            builder.append("fmtId{");
            builder.append(formatId);
            builder.append("}");
        }
    }
}
