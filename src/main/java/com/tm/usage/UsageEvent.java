package com.tm.usage;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;

/**
 * A usage event copied from the platform's {@link UsageEvents.Event}, which the platform reuses
 * while iterating.
 */
public class UsageEvent {

    /**
     * The platform event types, by their {@link UsageEvents.Event} codes; other codes are UNKNOWN.
     */
    public enum EventType {
        /**
         * -1 is only the fallback of fromCode for codes not listed here.
         */
        UNKNOWN(-1),
        NONE(0),
        MOVE_TO_FOREGROUND(1),
        MOVE_TO_BACKGROUND(2),
        END_OF_DAY(3),
        CONTINUE_PREVIOUS_DAY(4),
        CONFIGURATION_CHANGE(5),
        SYSTEM_INTERACTION(6),
        USER_INTERACTION(7),
        SHORTCUT_INVOCATION(8),
        CHOOSER_ACTION(9),
        NOTIFICATION_SEEN(10),
        STANDBY_BUCKET_CHANGED(11),
        NOTIFICATION_INTERRUPTION(12),
        SLICE_PINNED_PRIV(13),
        SLICE_PINNED(14),
        SCREEN_INTERACTIVE(15),
        SCREEN_NON_INTERACTIVE(16),
        KEYGUARD_SHOWN(17),
        KEYGUARD_HIDDEN(18),
        FOREGROUND_SERVICE_START(19),
        FOREGROUND_SERVICE_STOP(20),
        CONTINUING_FOREGROUND_SERVICE(21),
        ROLLOVER_FOREGROUND_SERVICE(22),
        ACTIVITY_STOPPED(23),
        ACTIVITY_DESTROYED(24),
        FLUSH_TO_DISK(25),
        DEVICE_SHUTDOWN(26),
        DEVICE_STARTUP(27);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        /**
         * Codes are unique, so the first match is the only one. A code not listed here maps to
         * UNKNOWN.
         */
        static EventType fromCode(int code) {
            for (EventType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private final EventType type;

    private UsageEvent(EventType type) {
        this.type = type;
    }

    @TargetApi(21)
    public static UsageEvent fromEvent(UsageEvents.Event event) {
        // Only the type is kept, and it is read at once, before the platform reuses the event
        // object.
        return new UsageEvent(EventType.fromCode(event.getEventType()));
    }

    public EventType getType() {
        return type;
    }
}
