package com.tm.connectivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    /** Of two fixes from the same moment, the one with the smaller accuracy radius is better. */
    @Test
    public void aFixWithHalfTheAccuracyRadiusIsBetter() {
        Location current = fix(20F);
        Location sharper = fix(10F);

        assertTrue(LocationUtil.isBetterLocation(sharper, current));
        assertFalse(LocationUtil.isBetterLocation(current, sharper));
    }

    private static Location fix(float accuracy) {
        Location location = new Location("gps");
        location.setTime(1_000_000L);
        location.setAccuracy(accuracy);
        return location;
    }
}
