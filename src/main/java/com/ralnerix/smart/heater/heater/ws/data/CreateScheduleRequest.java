/*
 * Immutable request for a new schedule. timeOffset, targetComfort, targetReduced and
 * targetAntiFrost are boxed Integers, so each of them may be null.
 */
package com.ralnerix.smart.heater.heater.ws.data;

public record CreateScheduleRequest(long userId, long requestVersion, String name, String code, Integer timeOffset,
                                    long zoneId, long groupId, Integer targetComfort, Integer targetReduced,
                                    Integer targetAntiFrost) implements IUserAppRequest {
}
