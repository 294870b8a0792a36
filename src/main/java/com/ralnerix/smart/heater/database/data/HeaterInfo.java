/*
 * Holds one heater's settings, status and timestamps as a mutable bean. Instances are built empty
 * and filled through setters (as Jackson does), or filled by the deprecated constructor from the
 * current row of a JDBC ResultSet. That constructor first lets GroupBaseEntity read its own
 * columns, then reads each column through the SQLUtils getter matching the field type: primitive
 * fields use the OrZero or OrFalse variants, and boxed or reference fields use the OrNull
 * variants. For zone and schedule names, a non-empty Unicode column replaces the plain one. JSON
 * handling is set by the class-level ignore list and the per-field Timestamp serializer
 * annotations.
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

/**
 * Jackson drops these six properties when writing JSON and skips them when reading it, so they are
 * set only through setters or the ResultSet constructor; a name added here disappears from both
 * directions.
 */
@JsonIgnoreProperties({"registerTime", "ghSynced", "pushableBlob", "altNTCParamTime", "timeZone", "iotHubConnected"})
public class HeaterInfo extends GroupBaseEntity implements Entity {

    // The ResultSet constructor never reads this field, so it stays null until
    // setHasFirmwareUpdate is called.
    private Boolean hasFirmwareUpdate;
    // Filled through setTimeZone in the constructor. Because it is on the ignore list, it never
    // round-trips through JSON.
    private String timeZone;
    private String name;
    private Integer currentTemperature;
    // This Timestamp, and the BLE, power-limit and plug-schedule times below, are written and
    // parsed by the custom Timestamp serializer pair instead of Jackson's default handling.
    // fwUpdateTime has no such annotation and uses the default.
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp lastSeen;
    // These are primitive ints, so a NULL column is read as 0 and cannot be told apart from a
    // stored zero.
    private int reportingInterval;
    private int targetTemperature;
    // Read from the ZoneId column. It stays null when the heater has no zone, unlike the primitive
    // fields above.
    private Long zone;
    // Filled from the LocalAddress column.
    private String ip;

    // Protected rather than private, so subclasses and classes in this package can set it directly
    // without going through setFirmware.
    protected String firmware;
    private String hardware;
    private String localPassword;
    // First set from ZoneName. The constructor later replaces it with ZoneNameUnicode when that
    // column is non-empty.
    private String zoneName;
    // Filled from the TemperatureCalibration column.
    private Integer calibrationTemperature;
    private Timestamp registerTime;
    private Long macId;
    // A primitive long, so a NULL Type column is read as 0.
    private long type;
    private boolean plugManualControl;
    private Long plugScheduleId;
    private boolean plugTargetState;
    // Still read from AutoUpdateEnabled and still settable, even though the field and its getter
    // are marked deprecated.
    @Deprecated
    private boolean autoUpdate;
    private Integer state;
    private Integer ratedPower;
    private Boolean ghSynced;
    private String firmwareForAutoUpdate;
    // Filled from UserSkippedFirmwareUpdate. It is false both when the column is false and when it
    // is NULL.
    private boolean fwUpdateSkip;
    // Filled from FirmwareUpdateStartTime.
    private Timestamp fwUpdateTime;
    private Integer envNo;
    private Integer altNTCOhm;
    private Integer altNTCTempLimit;
    private Integer altNTCUse;
    private Integer dutyLimitPercent;
    private Timestamp altNTCParamTime;
    private String scheduleName;
    // Raw bytes of the Pushable column. The getter and setter pass the array itself, so a change
    // made through one reference is seen by this object.
    private byte[] pushableBlob;
    // Has a getter but no setter. Only the ResultSet constructor sets it, so an instance built
    // through the no-arg constructor always reports false.
    private boolean iotHubConnected;
    private String connectedWiFi;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp bleSettingsTime;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp bleScheduleTime;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp powerLimitedTime;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp powerLimitWarnTime;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp plugScheduleUpdateTime;

    // Leaves every field at its Java default (null, 0 or false), for callers that fill the object
    // through setters afterwards.
    public HeaterInfo() {
    }

    @Deprecated
    public HeaterInfo(ResultSet resultSet) throws SQLException {
        // Java requires the superclass call first; GroupBaseEntity reads its shared columns from
        // the same row before the heater-specific ones are read.
        super(resultSet);
        // The name comes from a shared SQLUtils helper that works on the whole row, not from one
        // named column.
        this.name = SQLUtils.getCommonUnicodeName(resultSet);
        this.currentTemperature = SQLUtils.getIntegerOrNull(resultSet, "CurrentTemperature");
        this.lastSeen = SQLUtils.getTimestampOrNull(resultSet, "LastSeen");
        this.reportingInterval = SQLUtils.getIntOrZero(resultSet, "ReportingInterval");
        this.targetTemperature = SQLUtils.getIntOrZero(resultSet, "TargetTemperature");
        this.zone = SQLUtils.getLongOrNull(resultSet, "ZoneId");
        this.ip = SQLUtils.getStringOrNull(resultSet, "LocalAddress");
        this.firmware = SQLUtils.getStringOrNull(resultSet, "Firmware");
        this.hardware = SQLUtils.getStringOrNull(resultSet, "Hardware");
        this.localPassword = SQLUtils.getStringOrNull(resultSet, "LocalPassword");
        this.zoneName = SQLUtils.getStringOrNull(resultSet, "ZoneName");
        this.calibrationTemperature = SQLUtils.getIntegerOrNull(resultSet, "TemperatureCalibration");
        this.registerTime = SQLUtils.getTimestampOrNull(resultSet, "RegisterTime");
        this.macId = SQLUtils.getLongOrNull(resultSet, "MacId");
        this.type = SQLUtils.getLongOrZero(resultSet, "Type");
        this.plugManualControl = SQLUtils.getBoolOrFalse(resultSet, "PlugManualControl");
        this.plugScheduleId = SQLUtils.getLongOrNull(resultSet, "PlugScheduleId");
        this.plugTargetState = SQLUtils.getBoolOrFalse(resultSet, "PlugTargetState");
        this.autoUpdate = SQLUtils.getBoolOrFalse(resultSet, "AutoUpdateEnabled");
        this.state = SQLUtils.getIntegerOrNull(resultSet, "State");
        this.ratedPower = SQLUtils.getIntegerOrNull(resultSet, "RatedPower");
        this.ghSynced = SQLUtils.getBoolOrNull(resultSet, "GHSynced");
        this.firmwareForAutoUpdate = SQLUtils.getStringOrNull(resultSet, "FirmwareForAutoUpdate");
        this.fwUpdateSkip = SQLUtils.getBoolOrFalse(resultSet, "UserSkippedFirmwareUpdate");
        this.fwUpdateTime = SQLUtils.getTimestampOrNull(resultSet, "FirmwareUpdateStartTime");
        this.envNo = SQLUtils.getIntegerOrNull(resultSet, "EnvNo");
        this.altNTCOhm = SQLUtils.getIntegerOrNull(resultSet, "AltNTCOhm");
        this.altNTCTempLimit = SQLUtils.getIntegerOrNull(resultSet, "AltNTCTempLimit");
        this.altNTCUse = SQLUtils.getIntegerOrNull(resultSet, "AltNTCUse");
        this.dutyLimitPercent = SQLUtils.getIntegerOrNull(resultSet, "DutyLimitPercent");
        this.altNTCParamTime = SQLUtils.getTimestampOrNull(resultSet, "AltNTCParamTime");
        // Goes through the setter, which here only assigns the field.
        this.setTimeZone(SQLUtils.getStringOrNull(resultSet, "TimeZone"));
        // This must run after zoneName is set from ZoneName. For example, ZoneName "Kitchen" with
        // ZoneNameUnicode "" or NULL keeps "Kitchen", while a non-empty Unicode value replaces it.
        String uZoneName = SQLUtils.getStringOrNull(resultSet, "ZoneNameUnicode");
        if (uZoneName != null && uZoneName.length() > 0) {
            this.zoneName = uZoneName;
        }
        this.scheduleName = SQLUtils.getStringOrNull(resultSet, "ScheduleName");
        // Same override rule as for the zone name: ScheduleNameUnicode wins only when it is
        // non-null and non-empty.
        String uSchedName = SQLUtils.getStringOrNull(resultSet, "ScheduleNameUnicode");
        if (uSchedName != null && uSchedName.length() > 0) {
            this.scheduleName = uSchedName;
        }
        // Null when the Pushable column is NULL.
        this.pushableBlob = SQLUtils.getBytesOrNull(resultSet, "Pushable");
        this.iotHubConnected = SQLUtils.getBoolOrFalse(resultSet, "IotHubConnected");
        this.connectedWiFi = SQLUtils.getStringOrNull(resultSet, "ConnectedWiFi");
        this.bleSettingsTime = SQLUtils.getTimestampOrNull(resultSet, "BLESettingsTime");
        this.bleScheduleTime = SQLUtils.getTimestampOrNull(resultSet, "BLEScheduleTime");
        this.powerLimitedTime = SQLUtils.getTimestampOrNull(resultSet, "PowerLimitedTime");
        this.powerLimitWarnTime = SQLUtils.getTimestampOrNull(resultSet, "PowerLimitWarnTime");
        this.plugScheduleUpdateTime = SQLUtils.getTimestampOrNull(resultSet, "SUpdateTimeStamp");
    }

    @Deprecated
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public Integer getCalibrationTemperature() {
        return calibrationTemperature;
    }

    public Integer getCurrentTemperature() {
        return currentTemperature;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getHardware() {
        return hardware;
    }

    // Returns a boxed Boolean, which is null unless a setter has filled it.
    public Boolean getHasFirmwareUpdate() {
        return hasFirmwareUpdate;
    }

    public String getIp() {
        return ip;
    }

    public Timestamp getLastSeen() {
        return lastSeen;
    }

    public Long getMacId() {
        return macId;
    }

    public String getName() {
        return name;
    }

    public Long getPlugScheduleId() {
        return plugScheduleId;
    }

    public Timestamp getRegisterTime() {
        return registerTime;
    }

    // Returns 0 when the ReportingInterval column was NULL.
    public int getReportingInterval() {
        return reportingInterval;
    }

    public int getTargetTemperature() {
        return targetTemperature;
    }

    public long getType() {
        return type;
    }

    public Long getZone() {
        return zone;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean isPlugManualControl() {
        return plugManualControl;
    }

    public boolean isPlugTargetState() {
        return plugTargetState;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setCalibrationTemperature(Integer calibrationTemperature) {
        this.calibrationTemperature = calibrationTemperature;
    }

    public void setCurrentTemperature(Integer currentTemperature) {
        this.currentTemperature = currentTemperature;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setHasFirmwareUpdate(Boolean hasFirmwareUpdate) {
        this.hasFirmwareUpdate = hasFirmwareUpdate;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLastSeen(Timestamp lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setMacId(Long macId) {
        this.macId = macId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlugManualControl(boolean plugManualControl) {
        this.plugManualControl = plugManualControl;
    }

    public void setPlugScheduleId(Long plugScheduleId) {
        this.plugScheduleId = plugScheduleId;
    }

    public void setPlugTargetState(boolean plugTargetState) {
        this.plugTargetState = plugTargetState;
    }

    public void setRegisterTime(Timestamp registerTime) {
        this.registerTime = registerTime;
    }

    public void setReportingInterval(int reportingInterval) {
        this.reportingInterval = reportingInterval;
    }

    public void setTargetTemperature(int targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public void setType(long type) {
        this.type = type;
    }

    public void setZone(Long zone) {
        this.zone = zone;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getRatedPower() {
        return ratedPower;
    }

    public void setRatedPower(Integer ratedPower) {
        this.ratedPower = ratedPower;
    }

    public Boolean getGhSynced() {
        return ghSynced;
    }

    public void setGhSynced(Boolean ghSynced) {
        this.ghSynced = ghSynced;
    }

    public String getFirmwareForAutoUpdate() {
        return firmwareForAutoUpdate;
    }

    public void setFirmwareForAutoUpdate(String firmwareForAutoUpdate) {
        this.firmwareForAutoUpdate = firmwareForAutoUpdate;
    }

    public boolean isFwUpdateSkip() {
        return fwUpdateSkip;
    }

    public void setFwUpdateSkip(boolean fwUpdateSkip) {
        this.fwUpdateSkip = fwUpdateSkip;
    }

    public Timestamp getFwUpdateTime() {
        return fwUpdateTime;
    }

    public void setFwUpdateTime(Timestamp fwUpdateTime) {
        this.fwUpdateTime = fwUpdateTime;
    }

    // Shows only the target temperature and the reporting interval, for example "21|60", so two
    // different heaters can print the same text.
    @Override
    public String toString() {
        return targetTemperature + "|" + reportingInterval;
    }

    public Integer getEnvNo() {
        return envNo;
    }

    public void setEnvNo(Integer envNo) {
        this.envNo = envNo;
    }

    public byte[] getPushableBlob() {
        return pushableBlob;
    }

    public void setPushableBlob(byte[] pushableBlob) {
        this.pushableBlob = pushableBlob;
    }

    public Integer getAltNTCOhm() {
        return altNTCOhm;
    }

    public void setAltNTCOhm(Integer altNTCOhm) {
        this.altNTCOhm = altNTCOhm;
    }

    public Integer getAltNTCTempLimit() {
        return altNTCTempLimit;
    }

    public void setAltNTCTempLimit(Integer altNTCTempLimit) {
        this.altNTCTempLimit = altNTCTempLimit;
    }

    public Integer getAltNTCUse() {
        return altNTCUse;
    }

    public void setAltNTCUse(Integer altNTCUse) {
        this.altNTCUse = altNTCUse;
    }

    public Integer getDutyLimitPercent() {
        return dutyLimitPercent;
    }

    public void setDutyLimitPercent(Integer dutyLimitPercent) {
        this.dutyLimitPercent = dutyLimitPercent;
    }

    public Timestamp getAltNTCParamTime() {
        return altNTCParamTime;
    }

    public void setAltNTCParamTime(Timestamp altNTCParamTime) {
        this.altNTCParamTime = altNTCParamTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getConnectedWiFi() {
        return connectedWiFi;
    }

    public void setConnectedWiFi(String connectedWiFi) {
        this.connectedWiFi = connectedWiFi;
    }

    // No matching setter exists. The value comes only from IotHubConnected in the ResultSet
    // constructor.
    public boolean isIotHubConnected() {
        return iotHubConnected;
    }

    public Timestamp getBleSettingsTime() {
        return bleSettingsTime;
    }

    public void setBleSettingsTime(Timestamp bleSettingsTime) {
        this.bleSettingsTime = bleSettingsTime;
    }

    public Timestamp getBleScheduleTime() {
        return bleScheduleTime;
    }

    public void setBleScheduleTime(Timestamp bleScheduleTime) {
        this.bleScheduleTime = bleScheduleTime;
    }

    public Timestamp getPowerLimitedTime() {
        return powerLimitedTime;
    }

    public void setPowerLimitedTime(Timestamp powerLimitedTime) {
        this.powerLimitedTime = powerLimitedTime;
    }

    public Timestamp getPowerLimitWarnTime() {
        return powerLimitWarnTime;
    }

    public void setPowerLimitWarnTime(Timestamp powerLimitWarnTime) {
        this.powerLimitWarnTime = powerLimitWarnTime;
    }

    public Timestamp getPlugScheduleUpdateTime() {
        return plugScheduleUpdateTime;
    }

    public void setPlugScheduleUpdateTime(Timestamp plugScheduleUpdateTime) {
        this.plugScheduleUpdateTime = plugScheduleUpdateTime;
    }

    // No field backs this getter, so it always returns null.
    @Deprecated
    public Long getSchedule() {
        return null;
    }

    // No field backs this getter, so it always returns null.
    @Deprecated
    public Long getHeatingMode() {
        return null;
    }

    // The argument is discarded, so getSchedule still returns null afterwards.
    @Deprecated
    public void setSchedule(Long id) {

    }

    // The argument is discarded, so getHeatingMode still returns null afterwards.
    @Deprecated
    public void setHeatingMode(Long id) {

    }
}
