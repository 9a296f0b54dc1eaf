/*
 * Plain JUnit checks of two Utils helpers, needing no Android runtime: time-window inclusion
 * counted in minutes since midnight, and bit-mask feature tests.
 */
package com.bradatec.carmineschoolbus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void inTimeRangeComparesTimesWithBothEndsIncluded() {
        // Both ends are included: 7:00 is 420 and 10:00 is 600 minutes, so 420 and 600 pass while
        // 419 and 601 fail.
        assertTrue(Utils.inTimeRange("7:00", "10:00", "9:30"));
        assertTrue(Utils.inTimeRange("7:00", "10:00", "7:00"));
        assertTrue(Utils.inTimeRange("7:00", "10:00", "10:00"));
        assertFalse(Utils.inTimeRange("7:00", "10:00", "6:59"));
        assertFalse(Utils.inTimeRange("7:00", "10:00", "10:01"));
        assertFalse(Utils.inTimeRange("7:00", "10:00", "11:00"));
        // Hours of one or two digits both work, since each time is split on the colon and parsed
        // as numbers.
        assertTrue(Utils.inTimeRange("12:00", "23:59", "13:05"));
        assertFalse(Utils.inTimeRange("12:00", "23:59", "9:05"));
    }

    @Test
    public void isFeatureEnabledNeedsEveryBit() {
        assertTrue(Utils.isFeatureEnabled(Constants.BIT_SHOW_SPEED, Constants.BIT_SHOW_SPEED));
        // 3 holds bits 1 and 2, so checking bit 2 passes.
        assertTrue(Utils.isFeatureEnabled(3, Constants.DONT_SHOW_PICKUP_DROP_ROUTE_CHANGE_ACCESS));
        assertFalse(Utils.isFeatureEnabled(Constants.BIT_SHOW_SPEED, Constants.DONT_SHOW_PICKUP_DROP_ROUTE_CHANGE_ACCESS));
        // A feature of 3 needs both bits, and 1 has only one of them.
        assertFalse(Utils.isFeatureEnabled(1, 3));
    }
}
