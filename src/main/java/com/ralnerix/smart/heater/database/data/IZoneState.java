/*
 * Contract for a zone's heating state: the away window and away settings, manual and scheduled
 * temperatures and heating modes, and the open-window flag. Only away, the away window, the
 * current heating mode, and the manual and target temperatures have setters. The away mode, away
 * temperature, schedule values, manual-schedule flag and open-window flag are read-only through
 * this interface.
 */
package com.ralnerix.smart.heater.database.data;

import java.sql.Timestamp;

public interface IZoneState extends Entity {
    Timestamp getAwayFrom();
    Long getAwayMode();
    Integer getAwayTemperature();
    Timestamp getAwayTill();
    Long getCurrentHeatingMode();
    Integer getManualTemperature();
    Integer getScheduleTargetTemperature();
    Long getScheduledHeatingMode();
    Integer getTargetTemperature();
    boolean isAway();
    boolean isManualSchedule();
    boolean isOpenWindow();

    void setAway(boolean away);
    void setAwayFrom(Timestamp awayFrom);
    void setAwayTill(Timestamp awayTill);
    void setCurrentHeatingMode(Long heatingModeId);
    void setManualTemperature(Integer manualTemperature);
    void setTargetTemperature(Integer temperature);
}
