/*
 * Transfer object for a schedule, holding its ScheduleInterval list, the schedule id and a
 * last-update time. The time field is bound to TimestampSerializer and TimestampDeserializer, so
 * Jackson JSON carries it as epoch milliseconds. For example, 1000 is read back as a Timestamp one
 * second after the epoch.
 */
package com.ralnerix.smart.heater.heater.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;
import java.util.List;

public class HeaterScheduleIntervals {

    private List<ScheduleInterval> intervals;
    private Long scheduleId;
    /**
     * The annotations sit on this field, so the custom codec applies to this property only, and
     * other Timestamp fields keep the mapper's default handling.
     */
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp updateTimeStamp;

    public Timestamp getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(Timestamp updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public HeaterScheduleIntervals() {
    }

    /**
     * Stores the given list reference without copying, so later changes to that list show through
     * getIntervals.
     */
    public HeaterScheduleIntervals(List<ScheduleInterval> intervals,
                                   Long scheduleId,
                                   Timestamp updateTimeStamp) {
        this.intervals = intervals;
        this.scheduleId = scheduleId;
        this.updateTimeStamp = updateTimeStamp;
    }

    public List<ScheduleInterval> getIntervals() {
        return intervals;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setIntervals(List<ScheduleInterval> intervals) {
        this.intervals = intervals;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }
}
