/*
 * Wraps a stored schedule record so it shares the generic wrapper's entity access and id-matching
 * helpers.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.Schedule;

public class ScheduleWrapper extends EntityWrapper<Schedule>
{
    public ScheduleWrapper(Schedule entity) {
        super(entity);
    }
}
