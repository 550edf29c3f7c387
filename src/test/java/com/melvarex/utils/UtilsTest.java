/*
 * Checks the time and seek-bar helpers in plain JUnit, with no Android runtime.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The duration helpers behind the RSS <duration> element and the podcast bar.
 */
public class UtilsTest {

    @Test
    public void durationsReadAndShown() {
        assertEquals(125000L, Utils.hourStringToMilliSeconds("02:05"));
        // A bare number is read as seconds: 95 becomes 95000 ms.
        assertEquals(95000L, Utils.hourStringToMilliSeconds("95"));

        assertEquals("02:05", Utils.milliSecondsToHourString(125000L));
        assertEquals("01:02:03", Utils.milliSecondsToHourString(3723000L));
        // Hours do not wrap at 24: 25 hours show as 25:00:00.
        assertEquals("25:00:00", Utils.milliSecondsToHourString(25L * 3600000L));
    }

    @Test
    public void seekBarProgressMapsToPosition() {
        // Progress is a percentage: 25% of 120000 ms is 30000 ms, and the reverse.
        assertEquals(30000, Utils.progressToDuration(25, 120000L));
        assertEquals(25, Utils.getProgressFromDuration(30000, 120000));
        // A zero total gives progress 0.
        assertEquals(0, Utils.getProgressFromDuration(0, 0));
    }
}
