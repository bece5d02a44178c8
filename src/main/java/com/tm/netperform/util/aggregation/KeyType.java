/*
 * Kinds of aggregation key, each carrying a fixed integer code from 1 to 4.
 */
package com.tm.netperform.util.aggregation;

/** Enumerates possible key types. */
public enum KeyType {
    PACKAGE_DAY_HOUR(1),
    DAY_HOUR(2),
    CELL_NETWORK_TYPE(3),
    DAY(4);

    private final int value;

    KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
