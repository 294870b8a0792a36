/*
 * One span of a weekly schedule from a start point to an end point, with a mode. Each point is
 * stored twice: as weekday, hour and minute, and as minutes since the start of weekday 1
 * (fromTime/toTime). The seven-argument constructor derives both minute counts through
 * getIntervalTime. The hour, minute and weekday setters do not update fromTime or toTime, so a
 * caller that changes those parts must also set the matching time. Every new instance starts
 * dirty, and JSON leaves out scheduleId, the two minute counts, dirty and redundant.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties({ "scheduleId", "fromTime", "toTime", "dirty", "redundant" })
public class ScheduleInterval implements Entity{
    private Long id;
    private boolean redundant;
    private Long scheduleId;
    private Integer targetTemperature;
    private boolean dirty;

    private long mode;

    private int fromWeekDay;    // first day == 1
    private int fromHour;
    private int fromMinute;
    // Minutes since weekday 1 at 00:00, as computed by getIntervalTime, so it is comparable across
    // days.
    private int fromTime;       // TimeInMinutes

    private int toWeekDay;      // first day == 1
    private int toHour;
    private int toMinute;
    private int toTime;         // TimeInMinutes

    // Fields stay at zero and id stays null; only dirty is set.
    public ScheduleInterval(){
        dirty = true;
    }

    public ScheduleInterval(int fromWeekDay, int fromHour, int fromMinute, int toWeekDay, int toHour, int toMinute, long mode) {
        this.mode = mode;

        this.fromWeekDay = fromWeekDay;
        this.fromHour = fromHour;
        this.fromMinute = fromMinute;
        this.fromTime = getIntervalTime(fromWeekDay, fromHour, fromMinute);

        this.toWeekDay = toWeekDay;
        this.toHour = toHour;
        this.toMinute = toMinute;
        this.toTime = getIntervalTime(toWeekDay, toHour, toMinute);

        dirty = true;
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getFromTime() {
        return fromTime;
    }

    public int getFromWeekDay() {
        return fromWeekDay;
    }

    @Override
    public Long getId() {
        return id;
    }

    public long getMode() {
        return mode;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Integer getTargetTemperature() {
        return targetTemperature;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMinute() {
        return toMinute;
    }

    public int getToTime() {
        return toTime;
    }

    public int getToWeekDay() {
        return toWeekDay;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isRedundant() {
        return redundant;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // Changes only the hour part; fromTime keeps its old value until setFromTime is called.
    public void setFromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    public void setFromMinute(int fromMinute) {
        this.fromMinute = fromMinute;
    }

    public void setFromTime(int fromTime) {
        this.fromTime = fromTime;
    }

    public void setFromWeekDay(int fromWeekDay) {
        this.fromWeekDay = fromWeekDay;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMode(long mode) {
        this.mode = mode;
    }

    public void setRedundant(boolean redundant) {
        this.redundant = redundant;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public void setToHour(int toHour) {
        this.toHour = toHour;
    }

    public void setToMinute(int toMinute) {
        this.toMinute = toMinute;
    }

    public void setToTime(int toTime) {
        this.toTime = toTime;
    }

    public void setToWeekDay(int toWeekDay) {
        this.toWeekDay = toWeekDay;
    }

    @Override
    public String toString(){
        return fromWeekDay + ":" + fromHour + ":" + fromMinute + " - " +
                toWeekDay + ":" + toHour + ":" + toMinute + " -> " +
                mode;
    }


    // Tools
    public static List<ScheduleInterval> deepCopy(List<ScheduleInterval> intervals){
        // Each interval is rebuilt through the seven-argument constructor. As a result fromTime
        // and toTime are recomputed from the parts, replacing any value set directly, every copy
        // is dirty, and id, scheduleId, targetTemperature and redundant are not copied. A null
        // list gives null and an empty list gives an empty list.
        if(intervals != null){
            List<ScheduleInterval> newIntervals = new ArrayList<ScheduleInterval>(intervals.size());
            for(ScheduleInterval interval : intervals){
                ScheduleInterval newInterval = new ScheduleInterval(
                        interval.fromWeekDay,
                        interval.fromHour,
                        interval.fromMinute,
                        interval.toWeekDay,
                        interval.toHour,
                        interval.toMinute,
                        interval.mode);
                newIntervals.add(newInterval);
            }
            return newIntervals;
        }else{
            return null;
        }
    }


    // Example: weekday 2 at 06:30 gives ((1*24+6)*60+30) = 1830. Weekday 1 at 00:00 gives 0 and
    // weekday 7 at 23:59 gives 10079. Inputs are not range-checked, so weekday 0 yields a negative
    // value.
    public static int getIntervalTime(int weekDay, int hour, int min){
        return (((weekDay - 1)*24 + hour)*60 + min);
    }
}
