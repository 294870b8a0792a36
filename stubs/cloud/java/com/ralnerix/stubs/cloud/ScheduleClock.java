package com.ralnerix.stubs.cloud;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the cloud service (see {@link CloudStandIn}): week schedules as the app
 * packs them (day 1 is Monday, each interval ends on its last minute, inclusive), the default
 * schedules of a new zone, and which interval runs at a given time.
 */
final class ScheduleClock {

    static final int DAY = 24 * 60;
    static final int WEEK = 7 * DAY;

    private ScheduleClock() {
    }

    /** Home: reduced at night and during office hours on weekdays, comfort otherwise. */
    static List<ScheduleInterval> homeWeek() {
        long[] week = fill(DefaultHeatingModeType.Reduced);
        for (int day = 1; day <= 7; day++) {
            if (day <= 5) {
                set(week, day, 6 * 60, 8 * 60, DefaultHeatingModeType.Comfort);
                set(week, day, 16 * 60, 22 * 60, DefaultHeatingModeType.Comfort);
            } else {
                set(week, day, 7 * 60, 23 * 60, DefaultHeatingModeType.Comfort);
            }
        }
        return pack(week);
    }

    /** Office: comfort during office hours on weekdays, reduced at night and at weekends. */
    static List<ScheduleInterval> officeWeek() {
        long[] week = fill(DefaultHeatingModeType.Reduced);
        for (int day = 1; day <= 5; day++) {
            set(week, day, 7 * 60, 17 * 60, DefaultHeatingModeType.Comfort);
        }
        return pack(week);
    }

    /** One mode all the week, e.g. anti-frost or off. */
    static List<ScheduleInterval> constantWeek(DefaultHeatingModeType mode) {
        return pack(fill(mode));
    }

    private static long[] fill(DefaultHeatingModeType mode) {
        long[] week = new long[WEEK];
        Arrays.fill(week, mode.getId());
        return week;
    }

    private static void set(long[] week, int day, int fromMinute, int toMinuteExclusive, DefaultHeatingModeType mode) {
        Arrays.fill(week, (day - 1) * DAY + fromMinute, (day - 1) * DAY + toMinuteExclusive, mode.getId());
    }

    /** Turns a mode per week minute into intervals, one per run of the same mode. */
    private static List<ScheduleInterval> pack(long[] week) {
        List<ScheduleInterval> intervals = new ArrayList<>();
        int start = 0;
        for (int m = 1; m <= WEEK; m++) {
            if (m == WEEK || week[m] != week[start]) {
                int end = m - 1;
                ScheduleInterval interval = new ScheduleInterval(start / DAY + 1, (start % DAY) / 60, start % 60,
                        end / DAY + 1, (end % DAY) / 60, end % 60, week[start]);
                interval.setId((long) intervals.size() + 1);
                intervals.add(interval);
                start = m;
            }
        }
        return intervals;
    }

    /** Minutes since Monday 00:00 of the given time's week. */
    static int weekMinute(ZonedDateTime time) {
        return ScheduleInterval.getIntervalTime(time.getDayOfWeek().getValue(), time.getHour(), time.getMinute());
    }

    /** The interval that holds the given week minute, or null. */
    static ScheduleInterval current(List<ScheduleInterval> intervals, int weekMinute) {
        if (intervals != null) {
            for (ScheduleInterval interval : intervals) {
                int from = ScheduleInterval.getIntervalTime(interval.getFromWeekDay(), interval.getFromHour(), interval.getFromMinute());
                int to = ScheduleInterval.getIntervalTime(interval.getToWeekDay(), interval.getToHour(), interval.getToMinute());
                if (from <= weekMinute && weekMinute <= to) {
                    return interval;
                }
            }
        }
        return null;
    }

    /** The time at which the given interval ends (the minute after its last one), after now. */
    static ZonedDateTime endOf(ScheduleInterval interval, ZonedDateTime now) {
        int to = ScheduleInterval.getIntervalTime(interval.getToWeekDay(), interval.getToHour(), interval.getToMinute()) + 1;
        int minutesLeft = to - weekMinute(now);
        if (minutesLeft <= 0) {
            minutesLeft += WEEK;
        }
        return now.withSecond(0).withNano(0).plusMinutes(minutesLeft);
    }
}
