package com.tm.consent;

import com.tm.monitoring.TaggedMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores messages by their tag.
 */
public class MessageStore {
    private Map<String, TaggedMessage> messages = new HashMap<String, TaggedMessage>();

    /**
     * Adds new message to store.
     * <p>
     * NOTE: Will not overwrite previous messages with the same tag.
     *
     * @param message message to add
     */
    public synchronized void add(TaggedMessage message) {
        // The tag and header are required because later lookups rely on them.
        if (message == null || message.getTag() == null || message.getVersion() == null) {
            throw new NullPointerException("Supplied message must be non-null and provide non-null tag and header!");
        }
        // The first message stored for a tag wins, and later ones are silently dropped.
        putIfAbsent(message.getTag(), message);
    }

    private void putIfAbsent(String tag, TaggedMessage message) {
        if (!messages.containsKey(tag)) {
            messages.put(tag, message);
        }
    }

    /**
     * Get message header for tag, if present.
     *
     * @param tag message tag
     * @return message header or empty string.
     */
    public String getHeader(String tag) {
        // Returns an empty string when the tag is absent.
        return messages.containsKey(tag) ? messages.get(tag).getVersion() : "";
    }

    /**
     * Get message output type for tag, if present.
     *
     * @param tag message tag
     * @return message output type or null.
     */
    public TaggedMessage.Dumpable getPayloadType(String tag) {
        return messages.containsKey(tag) ? messages.get(tag).getDumpable() : null;
    }

    /**
     * List content messages contained in this store.
     *
     * @return copy of messages contained in this store.
     */
    public synchronized List<TaggedMessage> listMessages() {
        // Returns a copy whose order follows the HashMap and is unspecified.
        return new ArrayList<>(messages.values());
    }
}
