package com.belrario.crowd.internal;

/**
 * Only one constant, so its ordinal is always 0.
 */
public enum TestType {
    PROGRESS_TCP
}
