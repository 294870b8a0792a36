/*
 * Pairs the two forms of one schedule's intervals, the packed ScheduleInterval list and the
 * user-facing ScheduleIntervalEditData list, as a mutable bean. Either list may be null.
 */
package com.ralnerix.smart.heater.database.data;

import java.util.List;

public class ScheduleInfo {
    private List<ScheduleInterval> packedIntervals;
    private List<ScheduleIntervalEditData> userIntervals;

    public ScheduleInfo(List<ScheduleInterval> packedIntervals, List<ScheduleIntervalEditData> userIntervals){
        this.packedIntervals = packedIntervals;
        this.userIntervals = userIntervals;
    }

    public ScheduleInfo(){
    }

    public List<ScheduleInterval> getPackedIntervals() {
        return packedIntervals;
    }

    public List<ScheduleIntervalEditData> getUserIntervals() {
        return userIntervals;
    }

    public void setPackedIntervals(List<ScheduleInterval> packedIntervals) {
        this.packedIntervals = packedIntervals;
    }

    public void setUserIntervals(List<ScheduleIntervalEditData> userIntervals) {
        this.userIntervals = userIntervals;
    }

    /**
     * Each list is copied by its own class's static deepCopy, so a null list stays null. The
     * packed copies lose their ids, scheduleId, targetTemperature and redundant flag and come back
     * dirty, while the user rows keep all their fields.
     */
    public ScheduleInfo deepCopy(){
        return new ScheduleInfo(
                ScheduleInterval.deepCopy(packedIntervals),
                ScheduleIntervalEditData.deepCopy(userIntervals)
        );
    }
}
