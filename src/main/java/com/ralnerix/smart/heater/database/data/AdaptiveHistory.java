/*
 * Holds one adaptive-history record tied to a heater: a base degree, a count of seconds, a date
 * and a dirty flag. It implements Entity so that generic code can read its id. When Jackson
 * converts it to or from JSON, the date goes through the custom timestamp serializer and
 * deserializer.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;

public class AdaptiveHistory implements Entity {

    private Long id;
    private Long heaterId;
    private int baseDegree;
    private int seconds;
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp date;
    /**
     * Starts true, so a record built with the two-argument constructor counts as dirty until
     * setDirty(false) is called.
     */
    private boolean dirty = true;

    /**
     * Takes primitive longs for id and heaterId, so a caller passing a null Long fails on unboxing
     * before the body runs.
     */
    public AdaptiveHistory(long id, long heaterId, int baseDegree, int seconds, Timestamp date, boolean dirty) {
        this.id = id;
        this.heaterId = heaterId;
        this.baseDegree = baseDegree;
        this.seconds = seconds;
        this.date = date;
        this.dirty = dirty;
    }

    /**
     * Leaves baseDegree and seconds at 0, date null and dirty at its initial true.
     */
    public AdaptiveHistory(Long id, Long heaterId) {
        this.id = id;
        this.heaterId = heaterId;
    }

    public int getBaseDegree() {
        return baseDegree;
    }

    public Timestamp getDate() {
        return date;
    }

    public Long getHeaterId() {
        return heaterId;
    }

    public Long getId() {
        return id;
    }

    public int getSeconds() {
        return seconds;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setBaseDegree(int baseDegree) {
        this.baseDegree = baseDegree;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setHeaterId(Long heaterId) {
        this.heaterId = heaterId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
