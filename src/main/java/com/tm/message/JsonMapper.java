package com.tm.message;

/**
 * Maps one element to a builder whose entries {@link JsonBuilder#putMapped} merges flat.
 */
public interface JsonMapper<X> {

    /**
     * Called once per element; the entries are merged into the caller's builder at top level.
     */
    JsonBuilder mapTo(X element);
}
