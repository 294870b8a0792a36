/*
 * Holds one temperature reading of a heater, with optional target temperature, signal strength and
 * request latency. A reading is built from the current ResultSet row or filled through setters.
 * The log date is converted to and from JSON by the custom Jackson serializer and deserializer.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * <p>A temperature log entry of a heater.</p>
 */
public class TemperaturesLog implements Entity {

    private Long id;
    private Long heaterId;
    /**
     * Never null when read from a row, because getInt maps SQL NULL to 0.
     */
    private Integer temperature;
    /**
     * Jackson uses these two classes for logDate only.
     */
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp logDate;
    /**
     * These three stay null when their columns are SQL NULL, since they are read with getObject.
     */
    private Integer targetTemperature;
    private Integer rssi;
    private Integer requestLatency;

    // ...................................................................................
    public TemperaturesLog() {
    }

    // ...................................................................................
    public TemperaturesLog(ResultSet rs) throws SQLException {
        // getLong yields 0 for a SQL NULL, so id and heaterId are never null on a row-built entry.
        this.id = rs.getLong("Id");
        this.heaterId = rs.getLong("HeaterId");
        // A NULL temperature reads as 0 and cannot be told apart from a real reading of 0.
        this.temperature  = rs.getInt("Temperature");
        this.logDate = rs.getTimestamp("LogDate");
        // Each cast needs the driver to return an Integer for that column; another numeric type
        // such as Long would throw ClassCastException.
        this.targetTemperature = (Integer) rs.getObject("TargetTemperature");
        // JDBC column names are matched case-insensitively, so the lowercase label still finds the
        // column.
        this.rssi = (Integer) rs.getObject("rssi");
        this.requestLatency = (Integer) rs.getObject("RequestLatency");
    }

    // ...................................................................................
    public Long getHeaterId() {
        return heaterId;
    }

    // ...................................................................................
    public Long getId() {
        return id;
    }

    // ...................................................................................
    public Timestamp getLogDate() {
        return logDate;
    }

    // ...................................................................................
    public Integer getTargetTemperature() {
        // Returns null when no target was stored, so callers must check before unboxing.
        return targetTemperature;
    }

    // ...................................................................................
    public Integer getTemperature() {
        return temperature;
    }

    // ...................................................................................
    public void setHeaterId(Long heaterId) {
        this.heaterId = heaterId;
    }

    // ...................................................................................
    public void setId(Long id) {
        this.id = id;
    }

    // ...................................................................................
    public void setLogDate(Timestamp logDate) {
        this.logDate = logDate;
    }

    // ...................................................................................
    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    // ...................................................................................
    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    // ...................................................................................
    public Integer getRssi() {
        return rssi;
    }

    // ...................................................................................
    public Integer getRequestLatency() {
        // May be null for rows without a recorded latency.
        return requestLatency;
    }

    // ...................................................................................
    public void setRequestLatency(Integer requestLatency) {
        this.requestLatency = requestLatency;
    }

}
