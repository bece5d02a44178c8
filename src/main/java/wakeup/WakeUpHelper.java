package wakeup;

import android.content.Context;

public final class WakeUpHelper {

    /**
     * Only the static method is meant for use; no instance is made.
     */
    private WakeUpHelper() {
    }

    /**
     * Nothing in this tree schedules a wake-up, so there is nothing to cancel.
     */
    public static void cancelWakeUp(Context context) {
    }
}
