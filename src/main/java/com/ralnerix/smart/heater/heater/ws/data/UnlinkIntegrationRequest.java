/*
 * Immutable user app request naming, by numeric type, an integration to unlink for the user.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record UnlinkIntegrationRequest(long userId, long requestVersion, long integrationType) implements IUserAppRequest {
}
