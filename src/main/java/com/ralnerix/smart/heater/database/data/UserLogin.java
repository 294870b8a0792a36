/*
 * Immutable link from a user id to one remote login identity, identified by a type and a remote id
 * string. Every field is final and set once in the constructor, so an instance never changes after
 * creation.
 */
package com.ralnerix.smart.heater.database.data;

public class UserLogin implements Entity {

    private final long id;
    private final long userId;
    private final RemoteLoginType remoteLoginType;
    private final String remoteId;

    public UserLogin(long id, long userId, RemoteLoginType remoteLoginType, String remoteId) {
        this.id = id;
        this.userId = userId;
        this.remoteLoginType = remoteLoginType;
        this.remoteId = remoteId;
    }

    @Override
    public Long getId() {
        // Boxes the primitive id, so unlike User.getId this never returns null.
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public RemoteLoginType getRemoteLoginType() {
        return remoteLoginType;
    }

    public String getRemoteId() {
        return remoteId;
    }

}
