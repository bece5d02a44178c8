/*
 * Builds the personalization subclass that matches the stored "t" ordinal and fills it through
 * fromJson. It returns null for a null object, for a missing or non-integer "t", or for any
 * ordinal other than USER_ONLY (1) and GROUP (2).
 */
package com.tm.personalization;

import com.tm.consent.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationStateFactory {
    public static PersonalizationState create(final JSONObject json) {
        if (json == null || !json.has("t")) {
            return null;
        }

        int type = 0;
        try {
            // A non-integer value is logged and leaves type at 0, the NONE ordinal, so null is
            // returned.
            type = json.getInt("t");
        } catch (JSONException e) {
            Logger.logWarning(PersonalizationStateFactory.class.getSimpleName(), e.getMessage());
        }

        PersonalizationState state = null;

        if (type == PersonalizationState.Type.USER_ONLY.ordinal()) {
            state = new UserOnlyPersonalizationState();
        } else if (type == PersonalizationState.Type.GROUP.ordinal()) {
            state = new GroupPersonalizationState();
        }

        if (state != null) {
            state.fromJson(json);
            return state;
        }

        return null;
    }
}
