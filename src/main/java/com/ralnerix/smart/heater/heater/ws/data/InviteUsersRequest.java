/*
 * Immutable user app request to invite someone by email and name into a group; makeOwner is a
 * nullable Boolean, so it may be absent, and app is free-form text.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record InviteUsersRequest(long userId,
                                 long requestVersion,
                                 long groupId,
                                 String email,
                                 String name,
                                 Boolean makeOwner,
                                 String app
) implements IUserAppRequest {
}
