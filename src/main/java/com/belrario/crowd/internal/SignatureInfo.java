package com.belrario.crowd.internal;

/**
 * Has no fields or methods, so instances differ only by identity.
 */
public class SignatureInfo {
}
