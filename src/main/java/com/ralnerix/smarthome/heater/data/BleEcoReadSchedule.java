/*
 * Immutable pair of an id and an edit time, both set at construction.
 */
package com.ralnerix.smarthome.heater.data;

public class BleEcoReadSchedule
{
	public final long id;
	public final long editTime;

	public BleEcoReadSchedule(long id, long editTime)
	{
		this.id = id;
		this.editTime = editTime;
	}
}
