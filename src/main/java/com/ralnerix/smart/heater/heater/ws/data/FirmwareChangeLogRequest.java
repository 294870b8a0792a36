/*
 * Immutable request that names a device by deviceId, alongside the usual userId and
 * requestVersion.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record FirmwareChangeLogRequest(long userId, long requestVersion, long deviceId) implements IUserAppRequest {
}
