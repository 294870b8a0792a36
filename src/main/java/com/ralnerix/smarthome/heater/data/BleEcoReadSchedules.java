/*
 * Pairs a schedule list with one time value; the list is stored as passed, not copied.
 */
package com.ralnerix.smarthome.heater.data;

import java.util.List;

public class BleEcoReadSchedules
{
	public final List<BleEcoReadSchedule> schedules;
	public final long time;

	public BleEcoReadSchedules(List<BleEcoReadSchedule> schedules, long time)
	{
		this.schedules = schedules;
		this.time = time;
	}
}
