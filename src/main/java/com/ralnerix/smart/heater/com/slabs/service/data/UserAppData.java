/*
 * Mutable holder of rateOfferTime and rateOk, both nullable; the no-argument constructor leaves
 * both null and the two-argument one sets them together.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;

public class UserAppData {

    /**
     * Jackson routes this through the shared TimestampSerializer and TimestampDeserializer pair
     * for both accessors.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp rateOfferTime;

    /**
     * Boxed, so null, true and false are three distinct states.
     */
    private Boolean rateOk;

    public UserAppData() { }

    public UserAppData(Timestamp rateOfferTime, Boolean rateOk) {
        this.rateOfferTime = rateOfferTime;
        this.rateOk = rateOk;
    }

    public Timestamp getRateOfferTime() {
        return rateOfferTime;
    }

    public void setRateOfferTime(Timestamp rateOfferTime) { this.rateOfferTime = rateOfferTime; }

    public Boolean getRateOk() {
        return rateOk;
    }

    public void setRateAppOk(Boolean rateOk) {
        this.rateOk = rateOk;
    }
}
