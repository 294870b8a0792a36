/*
 * Holds one heating schedule and converts it between database and JSON forms. The deprecated
 * constructor fills every field from a JDBC ResultSet through SQLUtils helpers, after
 * GroupBaseEntity reads its own part of the same row. The no-arg constructor and the setters serve
 * JSON binding and code that builds schedules by hand. The JSON form leaves out groupScheduleId
 * and zoneCopyTime, and updateTimeStamp goes through custom timestamp converters. isDefault is
 * worked out only once, in the ResultSet constructor, so a later setUpdateTimeStamp call does not
 * recompute it.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;
import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

@SuppressWarnings("JpaDataSourceORMInspection")
@JsonIgnoreProperties({ "groupScheduleId", "zoneCopyTime"})
public class Schedule extends GroupBaseEntity implements Entity{
    private Long zoneId;
    private Long groupScheduleId;
    private String name;
    private String code;
    // Besides being sent over JSON, this value also feeds the isDefault check in the ResultSet
    // constructor.
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp updateTimeStamp;
    private Long intervalsCount;
    // Primitive, unlike the nullable wrapper fields, so a missing or SQL NULL InUse or Manual
    // column reads as false through getBoolOrFalse.
    private boolean inUse;
    private boolean manual;
    private String description;
    private Timestamp zoneCopyTime;
    private Integer targetComfort;
    private Integer targetReduced;
    private Integer targetAF;
    // Null on a schedule made with the no-arg constructor until setIsDefault is called.
    private Boolean isDefault;

    @Deprecated
    private Integer defaultTemperature;

    public Schedule(){

    }

    @Deprecated
    public Schedule(ResultSet resultSet) throws SQLException {
        // Java requires the superclass constructor to run first, so the inherited fields are set
        // before this class reads its own columns.
        super(resultSet);
        zoneId = SQLUtils.getLongOrNull(resultSet, "ZoneId");
        groupScheduleId = SQLUtils.getLongOrNull(resultSet, "GroupScheduleId");
        // Unlike the other columns, no column name is passed here; the helper picks the name
        // column itself.
        name = SQLUtils.getCommonUnicodeName(resultSet);
        code = SQLUtils.getStringOrNull(resultSet, "Code");
        updateTimeStamp = SQLUtils.getTimestampOrNull(resultSet, "UpdateTimeStamp");
        intervalsCount = SQLUtils.getLongOrNull(resultSet, "IntervalsCount");
        inUse = SQLUtils.getBoolOrFalse(resultSet, "InUse");
        manual = SQLUtils.getBoolOrFalse(resultSet, "Manual");
        description = SQLUtils.getStringOrNull(resultSet, "Description");
        zoneCopyTime = SQLUtils.getTimestampOrNull(resultSet, "ZoneCopyTime");
        targetComfort = SQLUtils.getIntegerOrNull(resultSet, "TargetComfortTemperature");
        targetReduced = SQLUtils.getIntegerOrNull(resultSet, "TargetReducedTemperature");
        targetAF = SQLUtils.getIntegerOrNull(resultSet, "TargetAntiFrostTemperature");

        // A schedule never updated since its creation (within a second) is treated as the default one
        Timestamp createTime = SQLUtils.getTimestampOrNull(resultSet, "CreateTimeStamp");
        // Example: created at 10:00:00.000 and updated at 10:00:00.800 gives 800 < 1000, so true;
        // updated at 10:00:01.000 gives 1000, which is not below 1000, so false. Math.abs also
        // accepts an update time slightly before the create time, and a null in either column
        // gives false.
        isDefault = createTime != null && updateTimeStamp != null && Math.abs(updateTimeStamp.getTime() - createTime.getTime()) < 1000;
        // This is a fixed value from the enum, not a column of the row.
        defaultTemperature = DefaultHeatingModeType.Antifrost.getDefaultTemperature();
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getZoneId() {
        return this.zoneId;
    }

    public Long getGroupScheduleId() {
        return groupScheduleId;
    }

    public void setGroupScheduleId(Long groupScheduleId) {
        this.groupScheduleId = groupScheduleId;
    }

    public String getCode() {
        return code;
    }

    @Deprecated
    public Integer getDefaultTemperature() {
        return defaultTemperature;
    }

    public String getDescription() {
        return description;
    }

    public Long getIntervalsCount() {
        return intervalsCount;
    }

    public String getName() {
        return name;
    }

    @Deprecated
    public String getZoneName() {
        // Always returns null, whatever zoneId holds.
        return null;
    }

    public Timestamp getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public boolean isInUse() {
        return inUse;
    }

    public boolean isManual() {
        return manual;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Deprecated
    public void setDefaultTemperature(Integer defaultTemperature) {
        this.defaultTemperature = defaultTemperature;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIntervalsCount(Long intervalsCount) {
        this.intervalsCount = intervalsCount;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Timestamp getZoneCopyTime() {
        return zoneCopyTime;
    }

    public void setZoneCopyTime(Timestamp zoneCopyTime) {
        this.zoneCopyTime = zoneCopyTime;
    }

    public void setUpdateTimeStamp(Timestamp updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public Integer getTargetComfort() {
        return targetComfort;
    }

    public void setTargetComfort(Integer targetComfort) {
        this.targetComfort = targetComfort;
    }

    public Integer getTargetReduced() {
        return targetReduced;
    }

    public void setTargetReduced(Integer targetReduced) {
        this.targetReduced = targetReduced;
    }

    public Integer getTargetAF() {
        return targetAF;
    }

    public void setTargetAF(Integer targetAF) {
        this.targetAF = targetAF;
    }

    @Override
    public String toString() {
        // Example: id 5, name Living and group 3 give "5: Living [3]"; a null name prints as
        // "null".
        return getId() + ": " + getName()+" ["+getGroupId()+"]";
    }

}
