/*
 * Holds one logged API call as attributes under event.* keys and writes them as a nested JSON
 * object. The type is stored as its label string and mapped back by fromLabel, so getType never
 * returns null.
 */
package com.tm.tasklog;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

class ApiCallEvent extends AttributeStore implements Reportable {

    private static final String ATTR_TYPE = "event.type";

    private static final String ATTR_TIMESTAMP = "event.timestamp";

    private static final String ATTR_CATEGORY = "event.category";

    private static final String ATTR_MESSAGE = "event.message";

    private static final String ATTR_DURATION = "event.duration";

    /**
     * Without the duration argument no duration attribute is set, so getDuration returns null.
     */
    ApiCallEvent(EventType type, long timestamp, String category, String message) {
        putAttribute(ATTR_TYPE, type.toString());
        putAttribute(ATTR_TIMESTAMP, timestamp);
        putAttribute(ATTR_CATEGORY, category);
        putAttribute(ATTR_MESSAGE, message);
    }

    ApiCallEvent(EventType type, long timestamp, String category, String message, long duration) {
        this(type, timestamp, category, message);
        putAttribute(ATTR_DURATION, duration);
    }

    public String getCategory() {
        return (String) getAttribute(ATTR_CATEGORY);
    }

    public EventType getType() {
        return EventType.fromLabel((String) getAttribute(ATTR_TYPE));
    }

    public String getMessage() {
        return (String) getAttribute(ATTR_MESSAGE);
    }

    public Long getTimestamp() {
        // The constructor's long is boxed to Long when stored, so the cast holds.
        return (Long) getAttribute(ATTR_TIMESTAMP);
    }

    public Long getDuration() {
        return (Long) getAttribute(ATTR_DURATION);
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        // A fresh builder keeps these fields inside a separate object stored under "e" in the
        // caller's builder.
        JsonBuilder b = new JsonBuilder();
        b.putTimestamp(ATTR_TIMESTAMP, getTimestamp())
                .putString(ATTR_CATEGORY, getCategory())
                .putString(ATTR_TYPE, getType().toString())
                .putString(ATTR_MESSAGE, getMessage())
                .putLong(ATTR_DURATION, getDuration());
        builder.putObject("e", b);
    }

    static enum EventType {

        UNSPECIFIED("unspecified"),

        API_CALL("api");

        private String label;

        EventType(String label) {
            this.label = label;
        }

        static EventType fromLabel(String label) {
            for (EventType type : values()) {
                // Matching ignores case, so "API" gives API_CALL; a null or unknown label falls
                // through to UNSPECIFIED.
                if (type.label.equalsIgnoreCase(label)) {
                    return type;
                }
            }
            return UNSPECIFIED;
        }

        @Override
        public String toString() {
            // Returns the label, such as "api", which is what gets stored and written as the type.
            return label;
        }
    }

}
