package com.obrazo.sdk.cellinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CellInfoMetricTest {

    @Test
    public void copiesSimFieldsAlwaysAndNetworkDetailsOnlyForRegisteredCell() {
        BaseMetric record = new BaseMetric();
        record.simMCC = "262";
        record.simMNC = "01";
        record.secondarySimMCC = "232";
        record.secondarySimMNC = "10";
        record.numberOfSimSlots = 2;
        record.dataSlotNumber = 1;
        record.isDcNrRestricted = false;
        record.isNrAvailable = true;
        record.isEnDcAvailable = true;
        record.isUsingCarrierAggregation = false;

        // A metric not registered yet takes the SIM fields only.
        CellInfoMetric unregistered = new CellInfoMetric();
        unregistered.updateFromRecord(record);
        assertEquals("262", unregistered.simMcc);
        assertEquals("01", unregistered.simMnc);
        assertEquals("232", unregistered.secondarySimMcc);
        assertEquals("10", unregistered.secondarySimMnc);
        assertEquals(2, unregistered.simSlots);
        assertEquals(1, unregistered.dataSlotNumber);
        // The network flags stay null, not false, so "not copied" is told apart from "false".
        assertNull(unregistered.nrAvailable);

        CellInfoMetric registered = new CellInfoMetric();
        // Set before the update, since updateFromRecord reads the flag.
        registered.registered = true;
        registered.updateFromRecord(record);
        // A false in the record is copied as Boolean.FALSE, not left null.
        assertEquals(Boolean.FALSE, registered.dcNrRestricted);
        assertEquals(Boolean.TRUE, registered.nrAvailable);
        assertEquals(Boolean.TRUE, registered.enDcAvailable);
        assertEquals(Boolean.FALSE, registered.usingCarrierAggregation);
    }
}
