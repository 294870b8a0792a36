/*
 * Converts a schedule's stored intervals, counted in minutes from the start of the week, into edit
 * rows that each hold a day bit mask, a from and to minute within that day, and a mode id.
 * calculateIntervalEdits first has fillRangesPerDay shift each interval by the time zone offset
 * and cut it at day boundaries into single-day rows. It then sorts the rows, joins neighbouring
 * rows of one day and mode, and folds rows with equal times and mode on different days into one
 * mask. removeUseless is a separate pass that drops rows with no mode, no day or zero length.
 */
package com.ralnerix.smarthome.heater.utils;

import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.ScheduleIntervalEditData;
import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smarthome.heater.data.HeatingModeEditData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public final class ScheduleIntervalEditDataUtils {

    public static List<ScheduleIntervalEditData> calculateIntervalEdits(List<ScheduleInterval> oldIntervals, List<HeatingModeEditData> modes, TimeZone currentTimeZone, long scheduleId) {

        //Build the ranges split per day of the week
        List<ScheduleIntervalEditData> result = fillRangesPerDay(oldIntervals, modes, currentTimeZone, scheduleId);

        //Sort
        Collections.sort(result, (range1, range2) -> {
            // Each row from fillRangesPerDay carries a single day bit, so ordering by mask groups
            // rows by day, and ties are ordered by start minute; the merge below relies on this
            // order.
            if (range1.getDaysBitMask() < range2.getDaysBitMask())
                return -1;
            if (range1.getDaysBitMask() > range2.getDaysBitMask())
                return 1;
            if (range1.getFromPackedMinutes() < range2.getFromPackedMinutes())
                return -1;
            if (range1.getFromPackedMinutes() > range2.getFromPackedMinutes())
                return 1;
            return 0;
        });

        //Merge consecutive quadruples in time
        for (int index = result.size() - 2; index >= 0; index--) {
            // Walks backwards so that removing index + 1 never shifts a row not yet visited; three
            // same-mode rows on one day collapse into one, because the middle row has already
            // taken the last row's end before the first row absorbs it.
            ScheduleIntervalEditData range = result.get(index);
            ScheduleIntervalEditData nextRange = result.get(index + 1);

            if (range.getDaysBitMask() == nextRange.getDaysBitMask()) {
                if (range.getModeId() == nextRange.getModeId()) {
                    range.setToPackedMinutes(nextRange.getToPackedMinutes());
                    result.remove(index + 1);
                }
            }
        }

        //Merge identical quadruples except day of the week bit mask
        for (int index1 = 0; index1 < result.size(); index1++) {
            ScheduleIntervalEditData range = result.get(index1);
            // The inner index runs from the end down so a removal does not skip the next
            // candidate; for example Monday 08:00-09:00 mode 3 and Wednesday 08:00-09:00 mode 3
            // become one row whose mask holds both day bits.
            for (int index2 = (result.size() - 1); index2 > index1; index2--) {
                ScheduleIntervalEditData otherRange = result.get(index2);

                if (
                        (otherRange.getFromPackedMinutes() == range.getFromPackedMinutes()) &&
                                (otherRange.getToPackedMinutes() == range.getToPackedMinutes()) &&
                                (otherRange.getModeId() == range.getModeId())
                ) {
                    range.setDaysBitMask(range.getDaysBitMask() | otherRange.getDaysBitMask());
                    result.remove(index2);
                }
            }
        }

        return result;
    }

    /**
     * A null or empty list gives an empty result; the offset from ProjectUIUtils is subtracted
     * from both ends of every interval before it is split into days.
     */
    private static List<ScheduleIntervalEditData> fillRangesPerDay(List<ScheduleInterval> oldIntervals, List<HeatingModeEditData> modes, TimeZone currentTimeZone, long scheduleId) {
        int zoneOffsetMinutes = ProjectUIUtils.getTimeZoneMinuteOffset(currentTimeZone);
        int origIntervalsSize = oldIntervals != null ? oldIntervals.size() : 0;

        //Fill ranges per day
        List<ScheduleIntervalEditData> ranges = new ArrayList<>(origIntervalsSize);
        if (origIntervalsSize > 0) {
            for (int index = 0; index < origIntervalsSize; index++) {
                ScheduleInterval period = oldIntervals.get(index);
                // Example with a 60 minute offset and an interval 30..90: the shifted values
                // -30..30 become 10050..10110, which is day 6 at 23:30 to day 7 at 00:30, so the
                // loop emits day 6 from 1410 to 1439 and day 0 from 0 to 30.
                int totalMinutesFrom = period.getFromTime() - zoneOffsetMinutes;
                int totalMinutesTo = period.getToTime() - zoneOffsetMinutes;
                // 10080 minutes per week, 1440 minutes per day
                if (totalMinutesFrom < 0) {
                    // Both ends move together so the length is kept; only the start decides the
                    // shift, so the end may pass 10080 and is handled by the wrap branch below.
                    totalMinutesFrom += 10080;
                    totalMinutesTo += 10080;
                } else if (totalMinutesFrom > 10080) {
                    totalMinutesFrom -= 10080;
                    totalMinutesTo -= 10080;
                }
                // Each end is broken into day, hour and minute, with day 0 the first day of the
                // week; the end can give a day index above 6.
                int dayFrom = totalMinutesFrom / 1440;
                totalMinutesFrom -= dayFrom * 1440;
                int hourFrom = totalMinutesFrom / 60;
                int minuteFrom = totalMinutesFrom - (hourFrom * 60);
                int dayTo = totalMinutesTo / 1440;
                totalMinutesTo -= dayTo * 1440;
                int hourTo = totalMinutesTo / 60;
                int minuteTo = totalMinutesTo - (hourTo * 60);

                // A mode of -1 skips the lookup; a null mode or one without an entity id yields
                // mode id 0, which removeUseless later drops.
                HeatingModeEditData mode = (period.getMode() != -1) ? HeatingModeEditData.getById(modes, period.getMode()) : null;

                for (int dayIndex = dayFrom; dayIndex <= dayTo; dayIndex++) {
                    int fromHour;
                    int fromMinute;
                    // Days after the first start at 00:00, and days before the last end at 23:59,
                    // so a full middle day runs from 0 to 1439 rather than 1440.
                    if (dayIndex == dayFrom) {
                        fromHour = hourFrom;
                        fromMinute = minuteFrom;
                    } else {
                        fromHour = 0;
                        fromMinute = 0;
                    }
                    int toHour;
                    int toMinute;
                    if (dayIndex == dayTo) {
                        toHour = hourTo;
                        toMinute = minuteTo;
                    } else {
                        toHour = 23;
                        toMinute = 59;
                    }

                    int weekDayBitMask;
                    long fromPackedMinutes;
                    long toPackedMinutes;

                    if (dayIndex > 6) {
                        // Days past the end of the week wrap to the start of the week, starting at midnight
                        fromPackedMinutes = 0;
                        toPackedMinutes = (toHour * 60L) + (long) toMinute;
                        // Day index 7 maps to 0, 8 to 1, and so on.
                        weekDayBitMask = dayIndex - 7;
                    } else {
                        fromPackedMinutes = (fromHour * 60L) + (long) fromMinute;
                        toPackedMinutes = (toHour * 60L) + (long) toMinute;
                        weekDayBitMask = dayIndex;
                    }

                    ScheduleIntervalEditData range = new ScheduleIntervalEditData();
                    range.setId(null);
                    range.setScheduleId(scheduleId);
                    range.setModeId(((mode != null) && (mode.getMode().getEntityId() != null)) ? mode.getMode().getEntityId() : 0);
                    range.setFromPackedMinutes(fromPackedMinutes);
                    range.setToPackedMinutes(toPackedMinutes);
                    // The day index is passed to MathUtils.toggleBit with a zero starting mask to
                    // build this row's day mask.
                    range.setDaysBitMask(MathUtils.toggleBit(0, weekDayBitMask));
                    ranges.add(range);
                }
            }
        }

        return ranges;
    }

    /**
     * Removes in place through the iterator, so no index shifting is involved; a null list is
     * ignored.
     */
    public static void removeUseless(List<ScheduleIntervalEditData> intervals) {
        if (intervals != null) {
            Iterator<ScheduleIntervalEditData> iterator = intervals.iterator();
            while (iterator.hasNext()) {
                ScheduleIntervalEditData period = iterator.next();
                if ((period.getModeId() == 0) || (period.getDaysBitMask() == 0) || (period.getFromPackedMinutes() == period.getToPackedMinutes()))
                    iterator.remove();
            }
        }
    }
}
