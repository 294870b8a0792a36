package com.ralnerix.smart.heater.com.slabs.service.data;

/**
 * A schedule as a device payload carries it (InfoForDevice.schedules). Nothing in the app reads
 * or fills one yet, so it holds no fields.
 */
public class ScheduleForDevice {
}
