/*
 * Mutable holder of the isWithDst flag and two nullable Long values, startYearSeconds and
 * stopYearSeconds, each changeable through its setter.
 */
package com.ralnerix.smarthome.heater.data;

public class DSTInfo
{
	/**
	 * Nothing ties the flag to the two values: the constructor and setters accept any combination,
	 * including nulls.
	 */
	private boolean isWithDst;
	private Long startYearSeconds;
	private Long stopYearSeconds;
	
	public DSTInfo(boolean isWithDst, Long startYearSeconds, Long stopYearSeconds)
	{
		super();
		this.isWithDst = isWithDst;
		this.startYearSeconds = startYearSeconds;
		this.stopYearSeconds = stopYearSeconds;
	}

	public boolean isWithDst()
	{
		return isWithDst;
	}

	public void setWithDst(boolean isWithDst)
	{
		this.isWithDst = isWithDst;
	}

	public Long getStartYearSeconds()
	{
		return startYearSeconds;
	}

	public void setStartYearSeconds(Long startYearSeconds)
	{
		this.startYearSeconds = startYearSeconds;
	}

	public Long getStopYearSeconds()
	{
		return stopYearSeconds;
	}

	public void setStopYearSeconds(Long stopYearSeconds)
	{
		this.stopYearSeconds = stopYearSeconds;
	}
	
}
