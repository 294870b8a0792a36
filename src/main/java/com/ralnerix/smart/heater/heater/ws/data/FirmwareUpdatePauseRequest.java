/*
 * Immutable user app request naming a device and whether to skip its pending firmware update.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record FirmwareUpdatePauseRequest(long userId, long requestVersion, long deviceId,
                                         boolean skipPendingFirmwareUpdate) implements IUserAppRequest {
}
