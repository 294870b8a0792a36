package com.ralnerix.smarthome.heater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnerix.smarthome.heater.data.DSTInfo;

import java.time.LocalDate;
import java.time.Year;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

/** The DST start and stop that the app writes to BLE heaters, as days of the current year. */
public class DSTUtilsTest {

    private static long day(Long yearSeconds) {
        return yearSeconds / 86400L;
    }

    private static long dayOf(int month, int dayOfMonth) {
        return LocalDate.of(Year.now().getValue(), month, dayOfMonth).getDayOfYear() - 1;
    }

    @Test
    public void transitionsOnTheLastDayOfAMonthAndInTheSouthernSummerAreFound() {
        TimeZone lastDays = new SimpleTimeZone(0, "LastDays", Calendar.MARCH, 31, 0, 7200000,
                Calendar.OCTOBER, 31, 0, 7200000, 3600000);
        DSTInfo info = DSTUtils.getDSTInfo(lastDays);
        assertTrue(info.isWithDst());
        assertEquals(dayOf(3, 31), day(info.getStartYearSeconds()));
        assertEquals(dayOf(10, 31), day(info.getStopYearSeconds()));

        // DST from October to April: the start is in October, not at a month's first day
        TimeZone south = new SimpleTimeZone(36000000, "South", Calendar.OCTOBER, 4, 0, 7200000,
                Calendar.APRIL, 5, 0, 10800000, 3600000);
        info = DSTUtils.getDSTInfo(south);
        assertTrue(info.isWithDst());
        assertEquals(dayOf(10, 3), day(info.getStartYearSeconds()));
    }
}
