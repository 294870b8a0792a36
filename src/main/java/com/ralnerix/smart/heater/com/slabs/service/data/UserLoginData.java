/*
 * Bean bundling a user's id, name, privateKey, terms acceptance time, first and last name, phone
 * number and two flags, hasDevices and a linked flag. It can be built field by field, from a User
 * plus a separately supplied name and hasDevices value, or with no arguments. id, name and
 * privateKey have no setters here.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.User;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.Timestamp;

public class UserLoginData {
    private Long id;

    private String name;
    private String privateKey;
    /**
     * Custom Timestamp serializer pair, as on the other data classes' time fields.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    @JsonDeserialize(using = TimestampDeserializer.class)
    private Timestamp termsAcceptDate;

    private String firstName;
    private String lastName;
    private String phoneNo;

    private boolean hasDevices;
    private boolean isGoogleHomeLinked;

    public UserLoginData() {
    }

    /**
     * The parameter order puts the linked flag before hasDevices, the reverse of the field order,
     * so a call ending (…, true, false) sets the linked flag true and hasDevices false.
     */
    public UserLoginData(Long id, String name, String privateKey, Timestamp termsAcceptDate,
                         String firstName, String lastName, String phoneNo, boolean isGoogleHomeLinked, boolean hasDevices) {
        this.id = id;
        this.name = name;
        this.privateKey = privateKey;
        this.termsAcceptDate = termsAcceptDate;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNo = phoneNo;
        this.hasDevices = hasDevices;
        this.isGoogleHomeLinked = isGoogleHomeLinked;
    }

    /**
     * Takes name from the argument rather than from user, and maps a null or false linked value to
     * false via Boolean.TRUE.equals; a null user throws NullPointerException at the first getter
     * call.
     */
    public UserLoginData(User user, String name, boolean hasDevices) {
        this(user.getId(), name, user.getPrivateKey(), user.getTermsAcceptDate(),
                user.getFirstName(), user.getLastName(), user.getPhoneNo(), Boolean.TRUE.equals(user.getGoogleHomeLinked()), hasDevices);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public Timestamp getTermsAcceptDate() {
        return termsAcceptDate;
    }

    public void setTermsAcceptDate(Timestamp termsAcceptDate) {
        this.termsAcceptDate = termsAcceptDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public boolean isHasDevices() {
        return hasDevices;
    }

    public void setHasDevices(boolean hasDevices) {
        this.hasDevices = hasDevices;
    }

    public boolean isGoogleHomeLinked() {
        return isGoogleHomeLinked;
    }

    public void setGoogleHomeLinked(boolean googleHomeLinked) {
        isGoogleHomeLinked = googleHomeLinked;
    }
}
