/*
 * Immutable request holding only userId and requestVersion, with no further data.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record CloseAccountRequest(long userId, long requestVersion) implements IUserAppRequest {
}
