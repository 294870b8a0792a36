/*
 * Holds a zone's edited values: target temperature, away data, the chosen schedule with its manual
 * and plug flags, and a calibration value with an optional Runnable for applying it. Two
 * timestamps record the last edit and the last temperature edit. The two setCalibration overloads
 * differ in whether the Runnable is replaced. clear wipes the schedule and away parts and can
 * optionally keep the target temperature.
 */
package com.ralnerix.smarthome.heater.data;

public class ZoneEditData {

    private Integer targetTemp;
    private ZoneAwayEditData awayData;

    private Long scheduleEntityId;
    private String scheduleName;
    /**
     * Set only through setSchedule, together with the schedule id and name.
     */
    private boolean isManualSchedule;
    private boolean isPlugSchedule;

    private Integer calibration;
    private Runnable pendingSetCalibrationRunnable;

    /**
     * Both start at 0; clear(true) resets only lastTempEditTimeMs.
     */
    private long lastEditTimeMs;
    private long lastTempEditTimeMs;

    public Integer getTargetTemp() {
        return targetTemp;
    }

    public ZoneAwayEditData getAwayData() {
        return awayData;
    }


    public Long getScheduleEntityId() {
        return scheduleEntityId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public boolean isManualSchedule() {
        return isManualSchedule;
    }

    public void setTargetTemp(Integer targetTemp) {
        this.targetTemp = targetTemp;
    }

    public void setAwayData(ZoneAwayEditData awayData) {
        this.awayData = awayData;
    }

    public void setSchedule(Long scheduleEntityId, String scheduleName, boolean isManualSchedule, boolean isPlugSchedule) {
        this.scheduleEntityId = scheduleEntityId;
        this.scheduleName = scheduleName;
        this.isManualSchedule = isManualSchedule;
        this.isPlugSchedule = isPlugSchedule;
    }

    /**
     * Replaces the value and the pending Runnable together; the one-argument overload keeps the
     * current Runnable.
     */
    public void setCalibration(Integer calibration, Runnable pendingSetCalibrationRunnable) {
        this.calibration = calibration;
        this.pendingSetCalibrationRunnable = pendingSetCalibrationRunnable;
    }

    public boolean isPlugSchedule() {
        return isPlugSchedule;
    }

    public long getLastEditTimeMs() {
        return lastEditTimeMs;
    }

    public void setLastEditTimeMs(long lastEditTimeMs) {
        this.lastEditTimeMs = lastEditTimeMs;
    }

    public long getLastTempEditTimeMs() {
        return lastTempEditTimeMs;
    }

    public void setLastTempEditTimeMs(long lastTempEditTimeMs) {
        this.lastTempEditTimeMs = lastTempEditTimeMs;
    }

    public void setCalibration(Integer calibration) {
        this.calibration = calibration;
    }

    public Integer getCalibration() {
        return calibration;
    }

    public Runnable getPendingSetCalibrationRunnable() {
        return pendingSetCalibrationRunnable;
    }

    public void setPendingSetCalibrationRunnable(Runnable pendingSetCalibrationRunnable) {
        this.pendingSetCalibrationRunnable = pendingSetCalibrationRunnable;
    }

    /**
     * Leaves calibration, its pending Runnable, isPlugSchedule and lastEditTimeMs unchanged; with
     * cleanTargetTemp false the target temperature and its edit time are kept too.
     */
    public void clear(boolean cleanTargetTemp) {
        awayData = null;
        scheduleEntityId = null;
        scheduleName = null;
        isManualSchedule = false;
        if (cleanTargetTemp) {
            targetTemp = null;
            lastTempEditTimeMs = 0;
        }
    }

}
