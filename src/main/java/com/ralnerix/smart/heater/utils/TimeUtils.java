/*
 * Converts between Calendar's DAY_OF_WEEK constants, which count from Sunday, and a numbering that
 * runs from Monday = 1 to Sunday = 7. getDay reads the day from a Calendar and setDay writes it
 * back, using the same mapping in opposite directions.
 */
package com.ralnerix.smart.heater.utils;

import java.util.Calendar;

public final class TimeUtils {


    private TimeUtils() {
    }


    /**
     * Returning day of the week in our standard (Monday = 1, ... , Sunday = 7).
     *
     * @return day of the week, in our own numbering, or 0 if unknown
     */
    public static int getDay(final Calendar gregorian) {
        // Calendar numbers Sunday as 1 and Saturday as 7, so a Calendar Sunday maps to 7 and a
        // Monday (2) maps to 1. Unlike setDay, this method does not check for a null calendar.
        switch (gregorian.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }

        return 0;
    }

    /**
     * Setting day of the week in our standard (Monday = 1, ... , Sunday = 7).
     *
     * @return whether the day was set
     */
    public static boolean setDay(final Calendar gregorian, int day) {
        // Rejects a null calendar and any day outside 1 to 7 without changing the calendar. Only
        // DAY_OF_WEEK is set, so which date results is left to the calendar's own field
        // resolution.
        if (gregorian != null && day >= 1 && day <= 7) {
            switch (day) {
                case 1:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    break;
                case 2:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    break;
                case 3:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                    break;
                case 4:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                    break;
                case 5:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                    break;
                case 6:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    break;
                case 7:
                    gregorian.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    break;
            }
            return true;
        }
        return false;
    }
}
