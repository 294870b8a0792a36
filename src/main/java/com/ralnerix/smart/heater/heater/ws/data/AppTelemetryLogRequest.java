/*
 * Immutable request carrying a batch of TelemetryAuditEvent entries, plus the userId and
 * requestVersion found on the other IUserAppRequest records.
 */
package com.ralnerix.smart.heater.heater.ws.data;

import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;

import java.util.List;

public record AppTelemetryLogRequest(long userId, long requestVersion, List<TelemetryAuditEvent> events) implements
        IUserAppRequest {
}
