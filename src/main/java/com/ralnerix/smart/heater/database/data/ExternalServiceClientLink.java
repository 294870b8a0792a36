/*
 * Holds one link between a user and an external service client: a type id, a client id,
 * authorization code, redirect, state and password values, and an access token with its refresh
 * token and expiry. A second, cb-prefixed token pair keeps its own expiry and a region number, and
 * remoteAPIClientId refers to a remote API client. The whole object is mutable state behind
 * getters and setters, and it implements Entity through its Long id.
 */
package com.ralnerix.smart.heater.database.data;

import java.sql.Timestamp;

public class ExternalServiceClientLink implements Entity
{
    private Long id;
    /**
     * Stored as a raw int; ExternalServiceClientLinkType.getType turns it into a constant and
     * falls back to NONE for unknown values.
     */
    private int typeId;
    /**
     * Boxed, so it can be null, unlike typeId, which defaults to 0.
     */
    private Long userId;
    private String clientId;
    private String authToken;
    /**
     * Set separately from authToken; nothing in this class keeps the token and its expiry in step,
     * so a caller that replaces one must update the other.
     */
    private Timestamp authTokenValidTime;
    private String authRefreshToken;
    private Timestamp updateTime;
    private Timestamp createTime;
    /**
     * None of these three timestamps is set automatically here, so callers must fill createTime,
     * updateTime and exLastRequestTime themselves.
     */
    private Timestamp exLastRequestTime;

    private String authCode;
    private String authCodeRedir;
    private String authState;
    private String authPassword;

    /**
     * Stays null unless set, since nothing in this class assigns it.
     */
    private Long remoteAPIClientId;

    /**
     * An independent token set with its own refresh token and expiry; it shares no values with the
     * authToken fields.
     */
    private String cbAuthToken;
    private Timestamp cbAuthTokenValidTime;
    private String cbAuthRefreshToken;
    /**
     * Boxed, so null means that no region has been set.
     */
    private Integer cbRegion;
    /**
     * Returns null until setId has been called, because no constructor assigns the id.
     */
    @Override
    public Long getId()
    {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCodeRedir() {
        return authCodeRedir;
    }

    public void setAuthCodeRedir(String authCodeRedir) {
        this.authCodeRedir = authCodeRedir;
    }

    public String getAuthState() {
        return authState;
    }

    public void setAuthState(String authState) {
        this.authState = authState;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Timestamp getAuthTokenValidTime() {
        return authTokenValidTime;
    }

    public void setAuthTokenValidTime(Timestamp authTokenValidTime) {
        this.authTokenValidTime = authTokenValidTime;
    }

    public String getAuthRefreshToken() {
        return authRefreshToken;
    }

    public void setAuthRefreshToken(String authRefreshToken) {
        this.authRefreshToken = authRefreshToken;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getRemoteAPIClientId() {
        return remoteAPIClientId;
    }

    public void setRemoteAPIClientId(Long remoteAPIClientId) {
        this.remoteAPIClientId = remoteAPIClientId;
    }

    public String getCbAuthToken() {
        return cbAuthToken;
    }

    public void setCbAuthToken(String cbAuthToken) {
        this.cbAuthToken = cbAuthToken;
    }

    public Timestamp getCbAuthTokenValidTime() {
        return cbAuthTokenValidTime;
    }

    public void setCbAuthTokenValidTime(Timestamp cbAuthTokenValidTime) {
        this.cbAuthTokenValidTime = cbAuthTokenValidTime;
    }

    public String getCbAuthRefreshToken() {
        return cbAuthRefreshToken;
    }

    public void setCbAuthRefreshToken(String cbAuthRefreshToken) {
        this.cbAuthRefreshToken = cbAuthRefreshToken;
    }

    public Integer getCbRegion() {
        return cbRegion;
    }

    public void setCbRegion(Integer cbRegion) {
        this.cbRegion = cbRegion;
    }
    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getExLastRequestTime() {
        return exLastRequestTime;
    }

    public void setExLastRequestTime(Timestamp exLastRequestTime) {
        this.exLastRequestTime = exLastRequestTime;
    }
}
