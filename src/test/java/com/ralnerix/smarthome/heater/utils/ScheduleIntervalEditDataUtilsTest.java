package com.ralnerix.smarthome.heater.utils;

import static org.junit.Assert.assertEquals;

import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.ScheduleIntervalEditData;
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** Week intervals packed into per-day edit ranges, as schedule writes use them. */
public class ScheduleIntervalEditDataUtilsTest {
    private static final long COMFORT = 1;
    private static final long REDUCED = 2;

    private static List<HeatingModeEditData> modes(long... ids) {
        List<HeatingModeEditData> modes = new ArrayList<>();
        for (long id : ids) {
            HeatingMode mode = new HeatingMode();
            mode.setId(id);
            modes.add(new HeatingModeEditData(new HeatingModeWrapper(mode), null, null));
        }
        return modes;
    }

    private static String describe(List<ScheduleIntervalEditData> edits) {
        StringBuilder sb = new StringBuilder();
        for (ScheduleIntervalEditData e : edits) {
            sb.append(Long.toBinaryString(e.getDaysBitMask())).append(' ').append(e.getFromPackedMinutes())
                    .append('-').append(e.getToPackedMinutes()).append(" m").append(e.getModeId()).append("; ");
        }
        return sb.toString();
    }

    @Test
    public void sameTimesOnSeveralDaysBecomeOneRangeWithTheirDayBits() {
        List<ScheduleInterval> week = List.of(
                new ScheduleInterval(1, 6, 0, 1, 8, 0, COMFORT),
                new ScheduleInterval(2, 6, 0, 2, 8, 0, COMFORT),
                new ScheduleInterval(3, 6, 0, 3, 8, 0, REDUCED));
        List<ScheduleIntervalEditData> edits = ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                week, modes(COMFORT, REDUCED), TimeZone.getTimeZone("UTC"), 9);
        assertEquals("11 360-480 m1; 100 360-480 m2; ", describe(edits));
        assertEquals(9L, (long) edits.get(0).getScheduleId());
    }

    @Test
    public void intervalOverMidnightIsSplitAndTouchingRangesOfOneModeJoin() {
        List<ScheduleInterval> week = List.of(
                new ScheduleInterval(1, 22, 0, 2, 2, 0, COMFORT),
                new ScheduleInterval(2, 2, 0, 2, 5, 0, COMFORT));
        List<ScheduleIntervalEditData> edits = ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                week, modes(COMFORT), TimeZone.getTimeZone("UTC"), 9);
        assertEquals("1 1320-1439 m1; 10 0-300 m1; ", describe(edits));
    }

    @Test
    public void rangesAreShiftedIntoTheLocalTimeZoneAndWrapAtTheWeekEnd() {
        // 23:30 UTC on the last day is 00:30 of the first day at UTC+1
        List<ScheduleInterval> week = List.of(new ScheduleInterval(7, 23, 30, 7, 23, 50, COMFORT));
        List<ScheduleIntervalEditData> edits = ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                week, modes(COMFORT), TimeZone.getTimeZone("GMT+01:00"), 9);
        assertEquals("1 30-50 m1; ", describe(edits));
    }

    @Test
    public void anIntervalOverTwoMidnightsFromTheLastDayGoesOnTheFirstAndSecondDays() {
        // Monday 03:00 to Tuesday 07:00 UTC is Sunday 22:00 to Tuesday 02:00 at UTC-5
        List<ScheduleInterval> week = List.of(new ScheduleInterval(1, 3, 0, 2, 7, 0, COMFORT));
        List<ScheduleIntervalEditData> edits = ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                week, modes(COMFORT), TimeZone.getTimeZone("GMT-05:00"), 9);
        assertEquals("1 0-1439 m1; 10 0-120 m1; 1000000 1320-1439 m1; ", describe(edits));
    }

    @Test
    public void unknownModesAndEmptyRangesAreRemovedAsUseless() {
        List<ScheduleInterval> week = List.of(
                new ScheduleInterval(1, 6, 0, 1, 8, 0, 77),
                new ScheduleInterval(2, 6, 0, 2, 6, 0, COMFORT),
                new ScheduleInterval(3, 6, 0, 3, 8, 0, COMFORT));
        List<ScheduleIntervalEditData> edits = new ArrayList<>(ScheduleIntervalEditDataUtils.calculateIntervalEdits(
                week, modes(COMFORT), TimeZone.getTimeZone("UTC"), 9));
        ScheduleIntervalEditDataUtils.removeUseless(edits);
        assertEquals("100 360-480 m1; ", describe(edits));
    }
}
