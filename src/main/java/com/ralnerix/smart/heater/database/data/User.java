/*
 * Holds one user's record as plain mutable fields: account identity and group membership,
 * credentials and keys, registration and terms timestamps, app and device details, password-reset
 * state, and Google Home linking state. Each getter returns its field and each setter replaces it,
 * with no validation, defaults or cross-field checks, and every field is a reference type with no
 * initializer, so a field that was never set reads as null. No call order is required; getId meets
 * the Entity interface so generic entity code can read the id.
 */
package com.ralnerix.smart.heater.database.data;

import java.sql.Timestamp;

public class User implements Entity {

    /**
     * Boxed so a user not yet given an id reports null through getId rather than 0.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String email;
    private String name;
    /**
     * Group id and owner flag are set independently, so nothing stops an owner flag without a
     * group; unboxing a null getGroupOwner into a boolean throws NullPointerException.
     */
    private Long groupId;
    private Boolean groupOwner;
    /**
     * Password and both keys are stored exactly as passed to their setters; this class applies no
     * hashing, encoding or format check.
     */
    private String password;
    private String privateKey;
    private String publicKey;
    private String magic;
    /**
     * Timestamp is mutable and the getters hand out the stored reference, so a caller changing the
     * returned object changes this user's value too.
     */
    private Timestamp registerTime;
    private Timestamp termsAcceptDate;

    private String appVersion;
    private String locale;
    /**
     * The numeric offset and the zone string are kept separately and are never reconciled here, so
     * they can disagree.
     */
    private Integer timeOffset;
    private String timeZone;

    /**
     * Reset token, code and request time each have their own setter; nothing here sets or clears
     * them together, so callers must update all three to keep them consistent.
     */
    private String resetPasswordToken;
    private String resetPasswordCode;
    private Timestamp resetRequestTime;

    private String osVersion;
    private String osDevice;
    private String phoneNo;

    /**
     * Code, redirect value and state are three independent strings with no link between them
     * enforced in this class.
     */
    private String googleHomeCode;
    private String googleHomeCodeRedir;
    private String googleHomeState;

    private String googleHomeToken;
    /**
     * The validity time sits beside the token but nothing here compares it to the current time;
     * any expiry check is up to callers.
     */
    private Timestamp googleHomeTokenValidTime;

    private String googleHomeRefreshToken;

    /**
     * Boolean rather than boolean, so an unset link state stays null and is distinct from false.
     */
    private Boolean googleHomeLinked;
    private Boolean googleHomeLinkedToGlamoxSkill;

    public String getAppVersion() {
        return appVersion;
    }

    public String getEmail() {
        return email;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Boolean getGroupOwner() {
        return groupOwner;
    }

    /**
     * Implements the Entity contract, returning the same boxed value setId stored, null until
     * assigned.
     */
    @Override
    public Long getId() {
        return id;
    }

    public String getLocale() {
        return locale;
    }

    public String getMagic() {
        return magic;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Timestamp getRegisterTime() {
        return registerTime;
    }

    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    public String getResetPasswordCode() {
        return resetPasswordCode;
    }

    public void setResetPasswordCode(String resetPasswordCode) {
        this.resetPasswordCode = resetPasswordCode;
    }

    public Timestamp getResetRequestTime() {
        return resetRequestTime;
    }

    public Timestamp getTermsAcceptDate() {
        return termsAcceptDate;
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

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Integer getTimeOffset() {
        return timeOffset;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setGroupOwner(Boolean groupOwner) {
        this.groupOwner = groupOwner;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMagic(String magic) {
        this.magic = magic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setRegisterTime(Timestamp registerTime) {
        this.registerTime = registerTime;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }

    public void setResetRequestTime(Timestamp resetRequestTime) {
        this.resetRequestTime = resetRequestTime;
    }

    public void setTermsAcceptDate(Timestamp termsAcceptDate) {
        this.termsAcceptDate = termsAcceptDate;
    }

    public void setTimeOffset(Integer timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsDevice() {
        return osDevice;
    }

    public void setOsDevice(String osDevice) {
        this.osDevice = osDevice;
    }

    public String getGoogleHomeCode() {
        return googleHomeCode;
    }

    public void setGoogleHomeCode(String googleHomeCode) {
        this.googleHomeCode = googleHomeCode;
    }

    public String getGoogleHomeCodeRedir() {
        return googleHomeCodeRedir;
    }

    public void setGoogleHomeCodeRedir(String googleHomeCodeRedir) {
        this.googleHomeCodeRedir = googleHomeCodeRedir;
    }

    public String getGoogleHomeState() {
        return googleHomeState;
    }

    public void setGoogleHomeState(String googleHomeState) {
        this.googleHomeState = googleHomeState;
    }

    public String getGoogleHomeToken() {
        return googleHomeToken;
    }

    public void setGoogleHomeToken(String googleHomeToken) {
        this.googleHomeToken = googleHomeToken;
    }

    public Timestamp getGoogleHomeTokenValidTime() {
        return googleHomeTokenValidTime;
    }

    public void setGoogleHomeTokenValidTime(Timestamp googleHomeTokenValidTime) {
        this.googleHomeTokenValidTime = googleHomeTokenValidTime;
    }

    public String getGoogleHomeRefreshToken() {
        return googleHomeRefreshToken;
    }

    public void setGoogleHomeRefreshToken(String googleHomeRefreshToken) {
        this.googleHomeRefreshToken = googleHomeRefreshToken;
    }

    public Boolean getGoogleHomeLinked() {
        return googleHomeLinked;
    }

    public void setGoogleHomeLinked(Boolean googleHomeLinked) {
        this.googleHomeLinked = googleHomeLinked;
    }

    public Boolean getGoogleHomeLinkedToGlamoxSkill() {
        return googleHomeLinkedToGlamoxSkill;
    }

    public void setGoogleHomeLinkedToGlamoxSkill(Boolean googleHomeLinkedToGlamoxSkill) {
        this.googleHomeLinkedToGlamoxSkill = googleHomeLinkedToGlamoxSkill;
    }

}
