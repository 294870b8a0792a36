/*
 * Immutable request that picks a schedule by scheduleId and carries its name, description and code
 * strings.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record EditScheduleRequest(long userId, long requestVersion, long scheduleId, String name, String description,
                                  String code) implements IUserAppRequest {
}
