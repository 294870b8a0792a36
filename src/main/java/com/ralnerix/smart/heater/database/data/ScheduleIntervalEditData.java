/*
 * A user-editable interval row that holds a mode id, start and end values in packed minutes, and a
 * bit mask of days. It is a plain bean, and its static deepCopy duplicates a whole list field by
 * field. id is a nullable Long, but scheduleId, modeId and the packed values are primitives that
 * default to 0 when never set.
 */
package com.ralnerix.smart.heater.database.data;

import java.util.ArrayList;
import java.util.List;

public class ScheduleIntervalEditData {
    private Long id;
    /**
     * Primitive, so a row whose schedule was never set reads as 0 rather than null.
     */
    private long scheduleId;

    private long modeId;
    private long fromPackedMinutes;
    private long toPackedMinutes;

    private long daysBitMask;

    public ScheduleIntervalEditData() {
    }

    public long getDaysBitMask() {
        return daysBitMask;
    }

    public long getFromPackedMinutes() {
        return fromPackedMinutes;
    }

    public Long getId() {
        return id;
    }

    public long getModeId() {
        return modeId;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public long getToPackedMinutes() {
        return toPackedMinutes;
    }

    public void setDaysBitMask(long daysBitMask) {
        this.daysBitMask = daysBitMask;
    }

    public void setFromPackedMinutes(long fromPackedMinutes) {
        this.fromPackedMinutes = fromPackedMinutes;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setModeId(long modeId) {
        this.modeId = modeId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setToPackedMinutes(long toPackedMinutes) {
        this.toPackedMinutes = toPackedMinutes;
    }

    /**
     * All six fields, id included, are copied into new objects, so edits to a copy do not reach
     * the source list. A null list gives null and an empty list gives an empty list.
     */
    public static List<ScheduleIntervalEditData> deepCopy(List<ScheduleIntervalEditData> intervals){
        if(intervals != null){
            List<ScheduleIntervalEditData> newIntervals = new ArrayList<ScheduleIntervalEditData>(intervals.size());
            for(ScheduleIntervalEditData interval : intervals){
                ScheduleIntervalEditData newInterval = new ScheduleIntervalEditData();
                newInterval.setId(interval.getId());
                newInterval.setScheduleId(interval.getScheduleId());
                newInterval.setModeId(interval.getModeId());
                newInterval.setFromPackedMinutes(interval.getFromPackedMinutes());
                newInterval.setToPackedMinutes(interval.getToPackedMinutes());
                newInterval.setDaysBitMask(interval.getDaysBitMask());
                newIntervals.add(newInterval);
            }
            return newIntervals;
        }else{
            return null;
        }
    }
}
