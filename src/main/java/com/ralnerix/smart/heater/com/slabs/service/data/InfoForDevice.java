/*
 * Abstract base holding the fields shared by device info objects: id, active schedule, heating
 * mode, current time, lock and certificate flags, firmware version, schedule list, DST bounds,
 * update interval, log flag and secKey. HeaterInfoForDevice and PlugInfoForDevice extend it, so
 * each of their instances carries these alongside its own fields. Being abstract, it exists only
 * as a subclass instance.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;
import java.util.List;

public abstract class InfoForDevice {
    private Long id;

    private Long activeSchedule;

    private Long heatingMode;

    /**
     * Same Timestamp serializer pair as the subclasses' time fields, applied to both accessors
     * through Jackson's property handling.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp currentTime;

    private Boolean locked;

    private Boolean iotHubCert;

    private String pullFirmwareVer;

    /**
     * The setter stores the given list reference itself, so later changes the caller makes to that
     * list show up here, and null stays null.
     */
    private List<ScheduleForDevice> schedules;

    /**
     * dstStart and dstStop are boxed and may be null independently; nothing here checks that start
     * precedes stop.
     */
    private Long dstStart;

    private Long dstStop;

    /**
     * Primitive long, so it defaults to 0 and is never null, unlike most other fields here.
     */
    private long updateInterval;

    private Boolean log;

    private String secKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getActiveSchedule() {
        return activeSchedule;
    }

    public void setActiveSchedule(Long activeSchedule) {
        this.activeSchedule = activeSchedule;
    }

    public Long getHeatingMode() {
        return heatingMode;
    }

    public void setHeatingMode(Long heatingMode) {
        this.heatingMode = heatingMode;
    }

    public Timestamp getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Timestamp currentTime) {
        this.currentTime = currentTime;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Boolean getIotHubCert() {
        return iotHubCert;
    }

    public void setIotHubCert(Boolean iotHubCert) {
        this.iotHubCert = iotHubCert;
    }

    public String getPullFirmwareVer() {
        return pullFirmwareVer;
    }

    public void setPullFirmwareVer(String pullFirmwareVer) {
        this.pullFirmwareVer = pullFirmwareVer;
    }

    public List<ScheduleForDevice> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<ScheduleForDevice> schedules) {
        this.schedules = schedules;
    }

    public Long getDstStart() {
        return dstStart;
    }

    public void setDstStart(Long dstStart) {
        this.dstStart = dstStart;
    }

    public Long getDstStop() {
        return dstStop;
    }

    public void setDstStop(Long dstStop) {
        this.dstStop = dstStop;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public Boolean getLog() {
        return log;
    }

    public void setLog(Boolean log) {
        this.log = log;
    }

    public String getSecKey() {
        return secKey;
    }

    public void setSecKey(String secKey) {
        this.secKey = secKey;
    }
}
