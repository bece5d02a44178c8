package com.tm.message;

/**
 * An object that writes itself into a report; {@link JsonBuilder#putWritable} nests what it writes
 * as an object.
 */
public interface Reportable {

    /**
     * Writes into the given builder; putWritable wraps the result in a nested object.
     */
    void writeTo(JsonBuilder builder);
}
