/*
 * Checks how STimeDiff.calc splits the span between two STimestamp day numbers into years, months
 * and days. The cases cover month ends, leap days, swapped arguments and the boolean flag. They
 * also check that invalid dates and depNull give depNull or a null result.
 */
package com.velsadex.slib.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class STimeDiffTest {
    /**
     * All three parts are compared as one string, so a failure shows the whole expected and actual
     * split.
     */
    private static void assertDiff(int years, int months, int days, STimeDiff diff) {
        assertEquals(years + "y" + months + "m" + days + "d", diff.years + "y" + diff.months + "m" + diff.days + "d");
    }

    /**
     * From Jan 31, Feb 28 counts as one full month because February 2023 has no 31st. Mar 1 is
     * then 1m1d, Mar 31 is 2m0d, and Feb 27 is still only 27 days.
     */
    @Test
    public void monthEndsTakeTheShorterMonthsLastDay() {
        int jan31 = STimestamp.getDepoch(2023, 1, 31);
        assertDiff(0, 0, 27, STimeDiff.calc(jan31, STimestamp.getDepoch(2023, 2, 27), false));
        assertDiff(0, 1, 0, STimeDiff.calc(jan31, STimestamp.getDepoch(2023, 2, 28), false));
        assertDiff(0, 1, 1, STimeDiff.calc(jan31, STimestamp.getDepoch(2023, 3, 1), false));
        assertDiff(0, 2, 0, STimeDiff.calc(jan31, STimestamp.getDepoch(2023, 3, 31), false));
    }

    @Test
    public void leapDayAndEitherOrder() {
        int feb29 = STimestamp.getDepoch(2024, 2, 29);
        int feb28 = STimestamp.getDepoch(2025, 2, 28);
        // Feb 29 2024 to Feb 28 2025 is one whole year in either order. With the flag true, the
        // same pair gives 1y0m1d.
        assertDiff(1, 0, 0, STimeDiff.calc(feb29, feb28, false));
        assertDiff(1, 0, 0, STimeDiff.calc(feb28, feb29, false));
        assertDiff(1, 0, 1, STimeDiff.calc(feb28, feb29, true));
        assertDiff(4, 0, 0, STimeDiff.calc(feb29, STimestamp.getDepoch(2028, 2, 29), false));
    }

    @Test
    public void nullDays() {
        // A depNull on either side gives null, whatever the flag.
        assertNull(STimeDiff.calc(STimestamp.depNull(), 100, false));
        assertNull(STimeDiff.calc(100, STimestamp.depNull(), true));
        // Dates that do not exist, such as Feb 29 2023 or month 13, give depNull rather than
        // rolling over. Day 0 is 1970-01-01.
        assertEquals(STimestamp.depNull(), STimestamp.getDepoch(2023, 2, 29));
        assertEquals(STimestamp.depNull(), STimestamp.getDepoch(2023, 13, 1));
        assertEquals(0, STimestamp.getDepoch(1970, 1, 1));
    }
}
