/*
 * Fixes the default time zone to UTC+8 and checks how TimeUtil moves server times in the
 * "yyyy/MM/dd HH:mm:ss" form into that zone, how it converts them to epoch milliseconds and how it
 * words durations. The saved zone is put back after each test so later tests keep the machine's
 * zone.
 */
package com.galletro.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void serverTimesMoveToThePhonesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));

        // UTC evening of New Year's Eve is already the next year in UTC+8.
        String local = TimeUtil.toLocalTime("2024/12/31 20:30:00");
        assertEquals("2025/01/01 04:30:00", local);
        assertEquals(local, TimeUtil.formatDate(local, ""));
        // The refresh form keeps the minutes and drops the seconds.
        assertEquals("2025/01/01 04:30", TimeUtil.formatRefreshTime(local, ""));
        // Text that cannot be parsed comes back unchanged.
        assertEquals("garbled", TimeUtil.toLocalTime("garbled"));
        // A chosen day's bounds are the phone's midnight, sent as epoch milliseconds.
        assertEquals(1704038400000L, TimeUtil.toMillis("2024/01/01 00:00:00"));
    }

    @Test
    public void durationsAreWordedInDaysHoursAndMinutes() {
        // An empty second time gives a difference of 0.
        assertEquals(0L, TimeUtil.timeDifference("2024/03/10 03:30:00", ""));
        // Minutes are cut off, not rounded: 45.7 shows as 45min.
        assertEquals("45min", TimeUtil.formatDuration(45.7));
        assertEquals("1h 0min", TimeUtil.formatDuration(60));
        // 24 * 60 + 5 = 1445 minutes becomes one day, zero hours and five minutes, and the zero
        // hours are still written out.
        assertEquals("1d 0h 5min", TimeUtil.formatDuration(24 * 60 + 5));
    }
}
