/*
 * Adds heater settings to the shared device fields of InfoForDevice: away period and mode,
 * open-window detection, target and adaptive-start values, calibration, alternate NTC parameters,
 * and duty and power limits. Each field is a plain property with a getter and setter, and the
 * three Timestamp fields are routed through TimestampSerializer and TimestampDeserializer for
 * Jackson. Most settings are boxed, so null means not set, while away and powerLimitTarget are
 * primitives that always carry a value.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;

public class HeaterInfoForDevice  extends InfoForDevice {


    /**
     * Primitive, so an instance that never had it set reports false, and Jackson leaves it false
     * when the input lacks it.
     */
    private boolean away;

    /**
     * Jackson applies field annotations to the whole property, so getAwayFrom and setAwayFrom also
     * go through these classes instead of the default Timestamp handling.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp awayFrom;

    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp awayTill;

    /**
     * Boxed Long like heatingMode in InfoForDevice; null means no away mode was given.
     */
    private Long awayHeatingMode;

    /**
     * The Integer settings here and below are boxed, so readers must check for null before
     * unboxing, because unboxing null throws NullPointerException.
     */
    private Integer awayTemperature;

    private Integer openWindowTemp;

    /**
     * Boolean wrapper, so its accessor uses the get prefix and null stands for unset.
     */
    private Boolean openWindowDet;

    private Integer afTemp;

    private Integer targetTemperature;

    private Boolean adaptiveStart;

    private Integer adaptiveTarget;

    private Integer calibrationTemperature;

    /**
     * The altNTC fields are independent values; no code here keeps them consistent with each other
     * or with altNTCOnly.
     */
    private Integer altNTCOhm;

    private Boolean altNTCOnly;

    private Integer altNTCLimit;

    private Integer altNTCParamTime;

    private Integer dutyLimit;

    private Integer manScheTarget;

    private Integer powerLimit;

    /**
     * Unlike powerLimit, a primitive int: unset reads as 0, so 0 cannot be told apart from a
     * missing value.
     */
    private int powerLimitTarget;

    /**
     * This is the third Timestamp here, and it uses the same serializer pair as awayFrom and
     * awayTill.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp openWindowCancelTime;

    /**
     * The primitive boolean getter uses the is prefix, which yields the bean property name away.
     */
    public boolean isAway() {
        return away;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public Long getAwayHeatingMode() {
        return awayHeatingMode;
    }

    public void setAwayHeatingMode(Long awayHeatingMode) {
        this.awayHeatingMode = awayHeatingMode;
    }

    public Integer getAwayTemperature() {
        return awayTemperature;
    }

    public void setAwayTemperature(Integer awayTemperature) {
        this.awayTemperature = awayTemperature;
    }

    public Timestamp getAwayTill() {
        return awayTill;
    }

    public void setAwayTill(Timestamp awayTill) {
        this.awayTill = awayTill;
    }

    public Timestamp getAwayFrom() {
        return awayFrom;
    }

    public void setAwayFrom(Timestamp awayFrom) {
        this.awayFrom = awayFrom;
    }

    public Integer getOpenWindowTemp() {
        return openWindowTemp;
    }

    public void setOpenWindowTemp(Integer openWindowTemp) {
        this.openWindowTemp = openWindowTemp;
    }

    public Boolean getOpenWindowDet() {
        return openWindowDet;
    }

    public void setOpenWindowDet(Boolean openWindowDet) {
        this.openWindowDet = openWindowDet;
    }

    public Integer getAfTemp() {
        return afTemp;
    }

    public void setAfTemp(Integer afTemp) {
        this.afTemp = afTemp;
    }

    public Integer getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public Boolean getAdaptiveStart() {
        return adaptiveStart;
    }

    public void setAdaptiveStart(Boolean adaptiveStart) {
        this.adaptiveStart = adaptiveStart;
    }

    public Integer getAdaptiveTarget() {
        return adaptiveTarget;
    }

    public void setAdaptiveTarget(Integer adaptiveTarget) {
        this.adaptiveTarget = adaptiveTarget;
    }

    public Integer getCalibrationTemperature() {
        return calibrationTemperature;
    }

    public void setCalibrationTemperature(Integer calibrationTemperature) {
        this.calibrationTemperature = calibrationTemperature;
    }

    public Integer getAltNTCOhm() {
        return altNTCOhm;
    }

    public void setAltNTCOhm(Integer altNTCOhm) {
        this.altNTCOhm = altNTCOhm;
    }

    public Integer getAltNTCLimit() {
        return altNTCLimit;
    }

    public void setAltNTCLimit(Integer altNTCLimit) {
        this.altNTCLimit = altNTCLimit;
    }

    public Boolean getAltNTCOnly() {
        return altNTCOnly;
    }

    public void setAltNTCOnly(Boolean altNTCOnly) {
        this.altNTCOnly = altNTCOnly;
    }

    public Integer getDutyLimit() {
        return dutyLimit;
    }

    public void setDutyLimit(Integer dutyLimit) {
        this.dutyLimit = dutyLimit;
    }

    public Integer getAltNTCParamTime() {
        return altNTCParamTime;
    }

    public void setAltNTCParamTime(Integer altNTCParamTime) {
        this.altNTCParamTime = altNTCParamTime;
    }

    public Integer getManScheTarget() {
        return manScheTarget;
    }

    public void setManScheTarget(Integer manScheTarget) {
        this.manScheTarget = manScheTarget;
    }

    public Integer getPowerLimit() {
        return powerLimit;
    }

    public void setPowerLimit(Integer powerLimit) {
        this.powerLimit = powerLimit;
    }

    public int getPowerLimitTarget() {
        return powerLimitTarget;
    }

    public void setPowerLimitTarget(int powerLimitTarget) {
        this.powerLimitTarget = powerLimitTarget;
    }

    public Timestamp getOpenWindowCancelTime() {
        return openWindowCancelTime;
    }

    public void setOpenWindowCancelTime(Timestamp openWindowCancelTime) {
        this.openWindowCancelTime = openWindowCancelTime;
    }
}
