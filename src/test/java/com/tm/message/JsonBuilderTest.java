package com.tm.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonBuilderTest {

    /** Joined fields keep their places when the first one is empty, e.g. a Wi-Fi cell without BSSID. */
    @Test
    public void emptyFirstElementKeepsItsPlace() {
        assertEquals("|Net|2412", new JsonBuilder.DelimitedBuilder("|").append("").append("Net").append(2412).toString());
    }
}
