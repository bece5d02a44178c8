package com.tm.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperatorIdentityTest {

    /** The SIM identity is stored as JSON and compared with the next one read from the SIM. */
    @Test
    public void storedIdentityKeepsTheLeadingZeroOfTheNetworkCode() {
        OperatorIdentity sim = new OperatorIdentity(OperatorIdentity.OperatorSource.SIM)
                .setOperator("26205").setOperatorName("Vodafone.de").setCountry("de");
        OperatorIdentity stored = OperatorIdentity.fromJson(sim.toJson().toString());
        assertEquals("26205", stored.getOperator());
        assertEquals(sim, stored);
    }
}
