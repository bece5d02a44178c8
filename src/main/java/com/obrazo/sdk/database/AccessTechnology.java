package com.obrazo.sdk.database;

/**
 * UNKNOWN is the only constant, so every value is UNKNOWN.
 */
public enum AccessTechnology {
    UNKNOWN
}
