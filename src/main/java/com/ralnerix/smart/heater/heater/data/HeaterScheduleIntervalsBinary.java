/*
 * Variant of the schedule-intervals transfer object that carries the intervals as a single String
 * instead of a list, alongside the schedule id.
 */
package com.ralnerix.smart.heater.heater.data;

public class HeaterScheduleIntervalsBinary {

    private String intervals;
    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long scheduleId;

    public HeaterScheduleIntervalsBinary() {
    }

    public HeaterScheduleIntervalsBinary(String intervals,
                                         long scheduleId) {
        this.intervals = intervals;
        this.scheduleId = scheduleId;
    }

    public String getIntervals() {
        return intervals;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public void setIntervals(String intervals) {
        this.intervals = intervals;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }
}
