package com.ralnerix.smarthome.heater.utils;

import com.ralnerix.smarthome.heater.data.DSTInfo;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utility class for dealing with {@code DST} (daylight saving time).
 */
public final class DSTUtils {

    private DSTUtils() {
    }

    /**
     * Calculates the datetime when daylight saving time starts in the current year of the specified time zone.
     *
     * @param tz time zone
     * @return date when daylight saving time starts
     */
    private static Calendar getDSTStart(TimeZone tz) {
        if (tz == null) {
            return null;
        }

        // Each monthly check probes noon on day 1, which keeps it clear of transitions in the
        // small hours. Only the fields set here are reset, so the year stays the current one.
        Calendar cal = Calendar.getInstance(tz);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int startM = -1;
        int startD = -1;
        int startH = -1;

        // find the first month that is in daylight saving time and look for the transition day around it
        for (int m = 0; m < 12; ++m) {
            cal.set(Calendar.MONTH, m);
            // The first month whose 1st falls in DST marks the start; the transition lies in the
            // month before it.
            if (!tz.inDaylightTime(cal.getTime())) {
                continue;
            }
            if (m != 0) {
                int mUpperBound = m - 1;
                cal.set(Calendar.MONTH, mUpperBound);
                int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // Looks through the previous month for the first day whose noon is in DST.
                for (int d = 1; d <= maxDays; ++d) {
                    cal.set(Calendar.DATE, d);
                    if (tz.inDaylightTime(cal.getTime())) {
                        startM = mUpperBound;
                        startD = d;
                        break;
                    }
                }
                // If no day of the previous month qualifies, the transition is taken as the 1st of
                // the found month.
                if (startM == -1) {
                    // move back to the first day of the found month
                    cal.set(Calendar.MONTH, m);
                    cal.set(Calendar.DATE, 1);
                    startM = m;
                    startD = 1;
                }
            } else {
                // When January 1 is already in DST, it searches from December backwards for months
                // not in DST and scans their days for the transition.
                for (int mLowerBound = m + 11; mLowerBound > m && startM == -1; --mLowerBound) {
                    cal.set(Calendar.MONTH, mLowerBound);
                    if (tz.inDaylightTime(cal.getTime())) {
                        continue;
                    }
                    for (int d = 1, maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH); d <= maxDays; ++d) {
                        cal.set(Calendar.DATE, d);
                        if (tz.inDaylightTime(cal.getTime())) {
                            startM = mLowerBound;
                            startD = d;
                            break;
                        }
                    }
                }
            }
            break;
        }

        if (startM != -1 && startD != -1) {
            // last attempt - get first hour when pattern changes
            for (int h = 0; h < 24; ++h) {
                cal.set(Calendar.HOUR_OF_DAY, h);
                if (tz.inDaylightTime(cal.getTime())) {
                    startH = h;
                    break;
                }
            }
        }

        // Minute, second and millisecond stay at zero, so the result is accurate only to the whole
        // hour.
        if (startH != -1) {
            return cal;
        }
        return null;
    }

    /**
     * Calculates next daylight saving stops datetime in specified time zone relatively to specified {@code Calendar}
     * instance.
     *
     * @param tz    time zone
     * @param start {@code Calendar} instance representing daylight saving time start time
     * @return date when daylight saving time stops
     */
    private static Calendar getDSTStop(TimeZone tz, Calendar start) {
        if (tz == null || start == null) {
            return null;
        }
        final int startM = start.get(Calendar.MONTH);
        final int startY = start.get(Calendar.YEAR);
        final Calendar cal = Calendar.getInstance(tz);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // search for the first month when daylight saving is not applicable, starting with the month after the
        // daylight saving start month
        int stopM = -1;
        int stopD = -1;
        int stopH = -1;

        // Checks up to 11 months after the start month, rolling into the next year after December.
        // For example, a start in March (2) checks April through the following February.
        for (int m = startM + 1; m < startM + 12; ++m) {
            int mTarget;
            int year;
            if (m > 11) {
                mTarget = m - 12;
                year = startY + 1;
            } else {
                year = startY;
                mTarget = m;
            }
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, mTarget);
            if (tz.inDaylightTime(cal.getTime())) {
                continue;
            }

            // The first month whose 1st is outside DST means DST ended in the month before. For
            // January that is December of the previous year.
            stopM = mTarget != 0 ? mTarget - 1 : 11;
            cal.set(Calendar.YEAR, mTarget == 0 ? year - 1 : year);
            cal.set(Calendar.MONTH, stopM);
            final int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            for (int d = 1; d <= maxDays; ++d) {
                cal.set(Calendar.DATE, d);
                if (!tz.inDaylightTime(cal.getTime())) {
                    stopD = d;
                    break;
                }
            }
            break;
        }

        if (stopM != -1 && stopD != -1) {
            for (int h = 0; h < 24; ++h) {
                cal.set(Calendar.HOUR_OF_DAY, h);
                if (!tz.inDaylightTime(cal.getTime())) {
                    stopH = h;
                    break;
                }
            }
        }

        if (stopH != -1) {
            return cal;
        }
        return null;
    }

    /**
     * Returns null only for a null zone. A zone without DST, or one whose start or stop cannot be
     * found, gives dstOn false with null timestamps.
     */
    public static DSTInfo getDSTInfo(TimeZone tz) {
        if (tz == null) {
            return null;
        }

        Calendar start = null;
        Calendar stop = null;
        if (tz.useDaylightTime()) {
            start = getDSTStart(tz);
            stop = getDSTStop(tz, start);
        }

        Long startTS = null;
        Long stopTS = null;
        boolean dstOn = false;
        if (start != null && stop != null) {
            long startTime = start.getTimeInMillis();
            long stopTime = stop.getTimeInMillis();

            // Both offsets are measured from January 1, 00:00 UTC, of the current year.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long yearStart = cal.getTimeInMillis();

            // Length of the current year in milliseconds; a 365-day year gives 31,536,000,000 ms.
            long yearLength = 1000L * 60L * 60L * 24L * cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            startTime -= yearStart;
            // A transition before the reference point is moved forward one year, so both offsets
            // are non-negative.
            startTime = startTime < 0 ? startTime + yearLength : startTime;
            stopTime -= yearStart;
            stopTime = stopTime < 0 ? stopTime + yearLength : stopTime;

            // Seconds since the start of the year. For example, March 1, 00:00 UTC, in a common
            // year is 59 days, or 5,097,600 s.
            startTS = startTime / 1000L; // convert milliseconds to seconds
            stopTS = stopTime / 1000L;
            dstOn = true;
        }
        return new DSTInfo(dstOn, startTS, stopTS);
    }
}
