/*
 * Holds the state of one heating zone: names, scheduled and current heating modes, schedule, away
 * settings, temperatures and limits, energy totals and power limits. An instance is filled either
 * through setters and JSON binding, where every Timestamp field goes through TimestampSerializer
 * and TimestampDeserializer, or by the deprecated ResultSet constructor. That constructor reads
 * named columns through SQLUtils, lets DefaultHeatingModeType pick the schedule target, and then
 * runs three derivation steps in a fixed order. The other members are accessors, several of them
 * implementing IZoneState.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.com.slabs.service.data.DeviceState;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;
import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Fields from GroupBaseEntity are set by its ResultSet constructor before any column of this class
 * is read; everything declared here is zone-specific on top of that.
 */
public class Zone extends GroupBaseEntity implements IZoneState {
	
	/**
	 * The ResultSet constructor never fills this list, so it stays null until setDeviceStates is
	 * called.
	 */
	private List<DeviceState> deviceStates;

	/**
	 * Derived by calculateWeekEnergy as the sum of two columns, or left null when neither column
	 * has a value.
	 */
	@Deprecated
	private Long weekEnergy;
	/**
	 * The constructor never assigns this field, so only setWeekEnergyPrevious or JSON binding
	 * gives it a value.
	 */
	@Deprecated
	private Boolean weekEnergyPrevious;
	private Long dayEnergy;
	
	private String name;
	/**
	 * Read from the HeatingMode column and exposed under two names: getHeatingMode and
	 * getScheduledHeatingMode both return it, and setHeatingMode and setScheduledHeatingMode both
	 * write it.
	 */
	private Long scheduledHeatingMode;
	@Deprecated
	private String heatingModeName;
	private Integer targetTemperature;
	/**
	 * The ResultSet constructor never reads this field, so it is filled only by its setter or by
	 * deserialization.
	 */
	@JsonDeserialize(using=TimestampDeserializer.class)
	@JsonSerialize(using=TimestampSerializer.class)
	private Timestamp heatingModeTill;

	private Long scheduleId;
	private String scheduleName;
	/**
	 * Read from its own column at first, then replaced in the constructor whenever
	 * DefaultHeatingModeType.getScheduleTarget returns a non-null value.
	 */
	private Integer scheduleTargetTemperature;
	@JsonDeserialize(using=TimestampDeserializer.class)
	@JsonSerialize(using=TimestampSerializer.class)
	private Timestamp scheduleUpdateTime;
	/**
	 * These come straight from the ToWeekDay, ToHour and ToMinute columns with no range check in
	 * this class.
	 */
	private Integer toWeekDay;
	private Integer toHour;
	private Integer toMinute;
	private Long heatingModeScheduleId;

	private Long awayMode;
	private boolean away;
	@JsonDeserialize(using=TimestampDeserializer.class)
	@JsonSerialize(using=TimestampSerializer.class)
	private Timestamp awayFrom;
	@JsonDeserialize(using=TimestampDeserializer.class)
	@JsonSerialize(using=TimestampSerializer.class)
	private Timestamp awayTill;
	private Integer awayTemperature;

	private Integer temperatureCalibration;
	/**
	 * Can come from any of three columns, tried in priority order by calculateCurrentTemperature.
	 */
	private Integer currentTemperature;
	private Long currentHeatingMode;
	@JsonDeserialize(using=TimestampDeserializer.class)
	@JsonSerialize(using=TimestampSerializer.class)
	private Timestamp lastNotificationTime;
	/**
	 * The constructor sets this only when the current temperature was taken from the outdated
	 * column; in every other case it stays false unless a setter changes it.
	 */
	private boolean outdatedTemperature;
	/**
	 * Derived in the constructor, not read from a boolean column: true exactly when
	 * OpenWindowPreviousTemperature holds a value.
	 */
	private boolean openWindow;
	private boolean openWindowDetectionEnabled;
	private boolean adaptiveStartEnabled;
	private boolean temperatureEventsEnabled;
	private boolean heatersLocked;

	private Integer lowerTemperatureLimit;
	private Integer upperTemperatureLimit;
	private Integer notifiedTemperature;
	
	private boolean manualSchedule;
	private Integer manualTemperature;
	
	private Integer powerLimitPercent;
	private Integer powerLimitInterval;
	private Long powerLimitModeId;


	/**
	 * Leaves every object field null and every boolean false, so the caller supplies all values
	 * through setters or JSON binding.
	 */
	public Zone() {
	}

	@Deprecated
	public Zone(ResultSet rs) throws SQLException {
		super(rs);
		// The zone name is taken from the NameUnicode column.
		this.name = SQLUtils.getStringOrNull(rs, "NameUnicode");
		this.scheduledHeatingMode = SQLUtils.getLongOrNull(rs, "HeatingMode");
		this.heatingModeName = SQLUtils.getStringOrNull(rs, "HeatingModeName");
		this.targetTemperature = SQLUtils.getIntegerOrNull(rs, "TargetTemperature");

		this.scheduleId = SQLUtils.getLongOrNull(rs, "ScheduleId");
		this.scheduleName = SQLUtils.getStringOrNull(rs, "ScheduleName");
		this.scheduleUpdateTime = SQLUtils.getTimestampOrNull(rs, "SUpdateTimeStamp");

		this.awayMode = SQLUtils.getLongOrNull(rs, "AwayMode");
		// A missing or null Away value is read with getBoolOrFalse, as are the other boolean
		// columns.
		this.away = SQLUtils.getBoolOrFalse(rs, "Away");
		this.awayFrom = SQLUtils.getTimestampOrNull(rs, "AwayFrom");
		this.awayTill = SQLUtils.getTimestampOrNull(rs, "AwayTill");
		this.currentTemperature = SQLUtils.getIntegerOrNull(rs, "CurrentTemperature");
		this.scheduleTargetTemperature = SQLUtils.getIntegerOrNull(rs, "ScheduleTargetTemperature");
		this.toHour = SQLUtils.getIntegerOrNull(rs, "ToHour");
		this.toMinute = SQLUtils.getIntegerOrNull(rs, "ToMinute");
		this.toWeekDay = SQLUtils.getIntegerOrNull(rs, "ToWeekDay");

		// The mode column is read as an Integer and widened to Long, so a null column stays null
		// instead of failing on unboxing.
		Integer intHeatingMode = SQLUtils.getIntegerOrNull(rs, "CurrentHeatingMode");
		this.currentHeatingMode = (intHeatingMode != null) ? intHeatingMode.longValue() : null;
		this.awayTemperature = SQLUtils.getIntegerOrNull(rs, "AwayTemperature");
		this.temperatureCalibration = SQLUtils.getIntegerOrNull(rs, "TemperatureCalibration");
		// The child-lock flag comes from the HeatersChildLocked column.
		this.heatersLocked = SQLUtils.getBoolOrFalse(rs, "HeatersChildLocked");
		this.openWindowDetectionEnabled = SQLUtils.getBoolOrFalse(rs, "OpenWindowDetectionEnabled");
		this.openWindow = (SQLUtils.getIntegerOrNull(rs, "OpenWindowPreviousTemperature") != null);
		this.adaptiveStartEnabled = SQLUtils.getBoolOrFalse(rs, "AdaptiveStartEnabled");
		// The column name differs from the field: TemperaturesMonitoringEnabled.
		this.temperatureEventsEnabled = SQLUtils.getBoolOrFalse(rs, "TemperaturesMonitoringEnabled");

		// The limits come from the LowerTemperatureErrorLimit and UpperTemperatureErrorLimit
		// columns.
		this.lowerTemperatureLimit = SQLUtils.getIntegerOrNull(rs, "LowerTemperatureErrorLimit");
		this.upperTemperatureLimit = SQLUtils.getIntegerOrNull(rs, "UpperTemperatureErrorLimit");
		this.notifiedTemperature = SQLUtils.getIntegerOrNull(rs, "NotifiedTemperature");
		this.lastNotificationTime = SQLUtils.getTimestampOrNull(rs, "LastNotificationTime");

		this.manualSchedule = SQLUtils.getBoolOrFalse(rs, "ManualSchedule");
		this.manualTemperature = SQLUtils.getIntegerOrNull(rs, "ManualTemperature");
		
		// HeatingScheduleId is stored as heatingModeScheduleId, separate from scheduleId.
		this.heatingModeScheduleId = SQLUtils.getLongOrNull(rs, "HeatingScheduleId");
		
		this.dayEnergy = SQLUtils.getLongOrZero(rs, "DayEnergy");
		
		this.powerLimitPercent = SQLUtils.getIntegerOrNull(rs, "PowerLimitPercent");
		this.powerLimitInterval = SQLUtils.getIntegerOrNull(rs, "PowerLimitInterval");
		this.powerLimitModeId = SQLUtils.getLongOrNull(rs, "PowerLimitModeId");
		
		// Runs after scheduledHeatingMode has been assigned, so the mode it receives is the one
		// just read; the three STarget columns are passed unchanged, and the choice between them
		// is left to DefaultHeatingModeType.
		Integer defineScheduleTarget = DefaultHeatingModeType.getScheduleTarget(
				SQLUtils.getIntegerOrNull(rs, "STargetComf"),
				SQLUtils.getIntegerOrNull(rs, "STargetR"),
				SQLUtils.getIntegerOrNull(rs, "STargetAF"),
				scheduledHeatingMode);
		// A null result keeps the ScheduleTargetTemperature column value read earlier instead of
		// erasing it.
		if (defineScheduleTarget != null) {
			scheduleTargetTemperature = defineScheduleTarget;
		}

		// These run last because each one depends on fields already read: calculateScheduleName
		// may override scheduleName, and calculateCurrentTemperature only acts while
		// currentTemperature is still null.
		calculateScheduleName(rs);
		calculateWeekEnergy(rs);
		calculateCurrentTemperature(rs);
	}

	/**
	 * Adds WeekEnergy and WeekEnergyAdd, treating a missing one as zero; only when both are
	 * missing does the result stay null. For example, 1200 and null give 1200, 1200 and 300 give
	 * 1500, and null and null give null.
	 */
	private void calculateWeekEnergy(ResultSet rs) throws SQLException {
		Long weekEnergy = SQLUtils.getLongOrNull(rs, "WeekEnergy");
		Long weekEnergyAdd = SQLUtils.getLongOrNull(rs, "WeekEnergyAdd");
		
		if (weekEnergy == null && weekEnergyAdd == null) {
			this.weekEnergy = null;
		} else {
			this.weekEnergy = valueOrZero(weekEnergy) + valueOrZero(weekEnergyAdd);
		}
	}
	
	/**
	 * Unboxes a Long, mapping null to 0 so the sum in calculateWeekEnergy cannot throw a
	 * NullPointerException.
	 */
	private static long valueOrZero(Long val) {
		return (val != null) ? val : 0;
	}
	
	private void calculateScheduleName(ResultSet rs) throws SQLException {
		// Prefer scheduleNameUnicode over scheduleName
		String scheduleNameUnicode = SQLUtils.getStringOrNull(rs, "ScheduleNameUnicode");
		// A value made only of whitespace, such as "  ", keeps the ScheduleName column value; a
		// value that is used is stored untrimmed.
		if (scheduleNameUnicode != null && scheduleNameUnicode.trim().length() > 0) {
			this.scheduleName = scheduleNameUnicode;
		}
	}

	/**
	 * Only acts when the CurrentTemperature column was null. An inaccurate reading is taken
	 * without setting outdatedTemperature, while an outdated reading sets the flag. If all three
	 * columns are null, currentTemperature stays null and the flag stays false.
	 */
	private void calculateCurrentTemperature(ResultSet rs) throws SQLException {
		if (currentTemperature == null) {
			// First fallback: inaccurate temperature, if present.
			Integer tempInacc = SQLUtils.getIntegerOrNull(rs, "CurrentTemperatureInacc");
			if (tempInacc != null) {
				this.currentTemperature = tempInacc;
				return;
			}

			// Second fallback: outdated temperature, marked as such.
			Integer tempSecondPriority = SQLUtils.getIntegerOrNull(rs, "CurrentTemperatureOutdated");
			if (tempSecondPriority != null) {
				this.currentTemperature = tempSecondPriority;
				this.outdatedTemperature = true;
			}
		}
	}

	@Override
	public Long getAwayMode() {
		return awayMode;
	}

	@Override
	public Integer getAwayTemperature() {
		return awayTemperature;
	}

	@Override
	public Timestamp getAwayTill() {
		return awayTill;
	}

	@Override
	public Long getCurrentHeatingMode() {
		return currentHeatingMode;
	}

	public Integer getCurrentTemperature() {
		return currentTemperature;
	}

	public List<DeviceState> getDeviceStates() {
		return deviceStates;
	}

	/**
	 * Returns the same field as getScheduledHeatingMode.
	 */
	public Long getHeatingMode() {
		return scheduledHeatingMode;
	}

	public String getHeatingModeName() {
		return heatingModeName;
	}

	public Long getHeatingModeScheduleId() {
		return heatingModeScheduleId;
	}

	public Timestamp getHeatingModeTill() {
		return heatingModeTill;
	}

	public Timestamp getLastNotificationTime() {
		return lastNotificationTime;
	}

	public Integer getLowerTemperatureLimit() {
		return lowerTemperatureLimit;
	}

	public String getName() {
		return name;
	}

	public Integer getNotifiedTemperature() {
		return notifiedTemperature;
	}

	@Override
	public Long getScheduledHeatingMode() {
		return scheduledHeatingMode;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public Timestamp getScheduleUpdateTime() {
		return scheduleUpdateTime;
	}

	/**
	 * Replaces the value read from SUpdateTimeStamp; nothing else in this class changes when it
	 * does.
	 */
	public void setScheduleUpdateTime(Timestamp scheduleUpdateTime) {
		this.scheduleUpdateTime = scheduleUpdateTime;
	}

	@Override
	public Integer getScheduleTargetTemperature() {
		return scheduleTargetTemperature;
	}

	@Override
	public Integer getTargetTemperature() {
		return targetTemperature;
	}

	public Integer getTemperatureCalibration() {
		return temperatureCalibration;
	}

	public Integer getToHour() {
		return toHour;
	}

	public Integer getToMinute() {
		return toMinute;
	}

	public Integer getToWeekDay() {
		return toWeekDay;
	}

	public Integer getUpperTemperatureLimit() {
		return upperTemperatureLimit;
	}

	public boolean isAdaptiveStartEnabled() {
		return adaptiveStartEnabled;
	}

	@Override
	public boolean isAway() {
		return away;
	}

	public boolean isHeatersLocked() {
		return heatersLocked;
	}

	@Override
	public boolean isManualSchedule() {
		return manualSchedule;
	}

	@Override
	public Integer getManualTemperature() {
		return manualTemperature;
	}

	@Override
	public void setManualTemperature(Integer manualTemperature) {
		this.manualTemperature = manualTemperature;
	}

	@Override
	public boolean isOpenWindow() {
		return openWindow;
	}

	public boolean isOpenWindowDetectionEnabled() {
		return openWindowDetectionEnabled;
	}

	public boolean isOutdatedTemperature() {
		return outdatedTemperature;
	}

	public boolean isTemperatureEventsEnabled() {
		return temperatureEventsEnabled;
	}

	public void setAdaptiveStartEnabled(boolean adaptiveStartEnabled) {
		this.adaptiveStartEnabled = adaptiveStartEnabled;
	}

	@Override
	public void setAway(boolean away) {
		this.away = away;
	}

	public void setAwayMode(Long awayMode) {
		this.awayMode = awayMode;
	}

	public void setAwayTemperature(Integer awayTemperature) {
		this.awayTemperature = awayTemperature;
	}

	@Override
	public void setAwayTill(Timestamp awayTill) {
		this.awayTill = awayTill;
	}

	@Override
	public Timestamp getAwayFrom() {
		return awayFrom;
	}

	@Override
	public void setAwayFrom(Timestamp awayFrom) {
		this.awayFrom = awayFrom;
	}

	@Override
	public void setCurrentHeatingMode(Long currentHeatingMode) {
		this.currentHeatingMode = currentHeatingMode;
	}

	public void setCurrentTemperature(Integer currentTemperature) {
		this.currentTemperature = currentTemperature;
	}

	public void setDeviceStates(List<DeviceState> deviceStates) {
		this.deviceStates = deviceStates;
	}

	public void setHeatersLocked(boolean heatersLocked) {
		this.heatersLocked = heatersLocked;
	}

	/**
	 * Writes the same field as setScheduledHeatingMode, so either call changes what both getters
	 * return.
	 */
	@Deprecated
	public void setHeatingMode(Long heatingMode) {
		this.scheduledHeatingMode = heatingMode;
	}

	public void setHeatingModeName(String heatingModeName) {
		this.heatingModeName = heatingModeName;
	}

	public void setHeatingModeScheduleId(Long heatingModeScheduleId) {
		this.heatingModeScheduleId = heatingModeScheduleId;
	}

	public void setHeatingModeTill(Timestamp heatingModeTill) {
		this.heatingModeTill = heatingModeTill;
	}

	public void setLastNotificationTime(Timestamp lastNotificationTime) {
		this.lastNotificationTime = lastNotificationTime;
	}

	public void setLowerTemperatureLimit(Integer lowerTemperatureLimit) {
		this.lowerTemperatureLimit = lowerTemperatureLimit;
	}

	public void setManualSchedule(boolean manualSchedule) {
		this.manualSchedule = manualSchedule;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotifiedTemperature(Integer notifiedTemperature) {
		this.notifiedTemperature = notifiedTemperature;
	}

	/**
	 * Overrides the value derived from OpenWindowPreviousTemperature.
	 */
	public void setOpenWindow(boolean openWindow) {
		this.openWindow = openWindow;
	}

	public void setOpenWindowDetectionEnabled(boolean openWindowDetectionEnabled) {
		this.openWindowDetectionEnabled = openWindowDetectionEnabled;
	}

	/**
	 * Lets a caller clear or set the flag independently of where currentTemperature came from.
	 */
	public void setOutdatedTemperature(boolean outdatedTemperature) {
		this.outdatedTemperature = outdatedTemperature;
	}

	public void setScheduledHeatingMode(Long scheduledHeatingMode) {
		this.scheduledHeatingMode = scheduledHeatingMode;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public void setScheduleTargetTemperature(Integer scheduleTargetTemperature) {
		this.scheduleTargetTemperature = scheduleTargetTemperature;
	}

	@Override
	public void setTargetTemperature(Integer targetTemperature) {
		this.targetTemperature = targetTemperature;
	}

	public void setTemperatureCalibration(Integer temperatureCalibration) {
		this.temperatureCalibration = temperatureCalibration;
	}

	public void setTemperatureEventsEnabled(boolean temperatureEventsEnabled) {
		this.temperatureEventsEnabled = temperatureEventsEnabled;
	}

	public void setToHour(Integer toHour) {
		this.toHour = toHour;
	}

	public void setToMinute(Integer toMinute) {
		this.toMinute = toMinute;
	}

	public void setToWeekDay(Integer toWeekDay) {
		this.toWeekDay = toWeekDay;
	}

	public void setUpperTemperatureLimit(Integer upperTemperatureLimit) {
		this.upperTemperatureLimit = upperTemperatureLimit;
	}

	/**
	 * Returns null when the constructor found neither energy column, and the stored sum otherwise.
	 */
	public Long getWeekEnergy() {
		return weekEnergy;
	}

	public void setWeekEnergy(Long weekEnergy) {
		this.weekEnergy = weekEnergy;
	}

	public Boolean getWeekEnergyPrevious() {
		return weekEnergyPrevious;
	}

	public void setWeekEnergyPrevious(Boolean weekEnergyPrevious) {
		this.weekEnergyPrevious = weekEnergyPrevious;
	}

	/**
	 * From the constructor this holds the DayEnergy column value as read by
	 * SQLUtils.getLongOrZero.
	 */
	public Long getDayEnergy() {
		return dayEnergy;
	}

	public void setDayEnergy(Long dayEnergy) {
		this.dayEnergy = dayEnergy;
	}

	/**
	 * Power-limit values are kept exactly as read or set, with no range check on the percent or
	 * the interval in this class.
	 */
	public Integer getPowerLimitPercent() {
		return powerLimitPercent;
	}

	public void setPowerLimitPercent(Integer powerLimitPercent) {
		this.powerLimitPercent = powerLimitPercent;
	}

	public Integer getPowerLimitInterval() {
		return powerLimitInterval;
	}

	public void setPowerLimitInterval(Integer powerLimitInterval) {
		this.powerLimitInterval = powerLimitInterval;
	}

	public Long getPowerLimitModeId() {
		return powerLimitModeId;
	}

	/**
	 * The mode id is stored as given; no lookup or validation happens here.
	 */
	public void setPowerLimitModeId(Long powerLimitModeId) {
		this.powerLimitModeId = powerLimitModeId;
	}
}
