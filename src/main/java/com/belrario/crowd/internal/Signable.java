package com.belrario.crowd.internal;

/**
 * An object of one test type that carries a signature, set and read back.
 */
public interface Signable {

    TestType getTestType();

    void setSign(SignatureInfo sign);

    SignatureInfo getSign();
}
