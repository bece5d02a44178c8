/*
 * Keeps attributes in insertion order for subclasses; writing a key again replaces its value, and
 * a null key reads as null.
 */
package com.tm.tasklog;

import java.util.LinkedHashMap;
import java.util.Map;

class AttributeStore {

    private Map<String, Object> attributes = new LinkedHashMap<>();

    protected void putAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    protected Object getAttribute(String key) {
        return key != null ? attributes.get(key) : null;
    }

}
