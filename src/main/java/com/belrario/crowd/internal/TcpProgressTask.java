/*
 * Holds a TCP progress test as a signable record: getTestType always reports PROGRESS_TCP, and
 * setSign and getSign write and read the public sign field.
 */
package com.belrario.crowd.internal;

public class TcpProgressTask implements Signable {
    public SignatureInfo sign;

    public String testuuid;

    public boolean signed;

    public int offset;

    public long starttime;

    public long[] measurepoints;

    @Override
    public TestType getTestType() {
        return TestType.PROGRESS_TCP;
    }

    @Override
    public void setSign(SignatureInfo sign) {
        this.sign = sign;
    }

    @Override
    public SignatureInfo getSign() {
        return this.sign;
    }
}
