/*
 * User-only personalization state that adds nothing beyond the base fields to its log string.
 */
package com.tm.personalization;

public class UserOnlyPersonalizationState extends PersonalizationState {
    public UserOnlyPersonalizationState() {
        this.type = Type.USER_ONLY;
    }

    @Override
    protected final void appendDetails(StringBuilder builder) {
        // no extra details
    }
}
