package com.tm.consent;

/**
 * These arrays are public and mutable, so callers must not write to them.
 */
public class LineBreaks {
    /**
     * This CRLF is the line break that terminates every header line
     */
    public static final byte[] CRLF = new byte[]{0x0D, 0x0A};
    /**
     * This is the line break is the header terminator
     */
    public static final byte[] CRLF_CRLF = new byte[]{0x0D, 0x0A, 0x0D, 0x0A};

}
