/*
 * A tagged payload with a send policy and a persistence flag. persist marks it persistent and
 * hands it to the monitor's SharePointStore, whose capacity check may throw; the flag stays set
 * either way.
 */
package com.tm.consent;

import android.util.Base64;

import com.tm.monitoring.Monitor;

public class SharedMessage {
    public enum SendPolicy {
        ONLY_ONCE, TO_EACH_MESSAGE
    }
    public String tag = "";
    public String payload = "";
    public SendPolicy sendPolicy = SendPolicy.ONLY_ONCE;
    public Persistence persistence = Persistence.NON_PERSISTENT;

    public enum Persistence {
        NON_PERSISTENT, PERSISTENT
    }
    public void persist() throws Exception {
        persistence = Persistence.PERSISTENT;
        SharePointStore sharePointStore = Monitor.getInstance().getSharePointStore();
        if (sharePointStore != null)
            sharePointStore.store(this);
    }

    /**
     * Counts characters, not encoded bytes; this is the unit of the store's 20000 cap.
     */
    public int size() {
        return tag.length() + payload.length();
    }

    public String serialize() {
        // Tag k with payload hi serializes as k{aGk=}.
        return tag + "{" + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + "}";
    }
}
