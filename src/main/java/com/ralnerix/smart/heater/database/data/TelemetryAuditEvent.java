/*
 * An immutable telemetry audit record that stores severity and event type as their numeric ids and
 * the time as epoch milliseconds. The extra constructors take enums and an Instant and leave the
 * other ids null.
 */
package com.ralnerix.smart.heater.database.data;

import java.time.Instant;

public record TelemetryAuditEvent (
        Long id,
        Long severity,
        Long eventType,
        String data,
        Long deviceId,
        Long userId,
        Long date
) {

    /**
     * id, deviceId and userId are null, and a null time gives a null date. A null severity or
     * eventType throws NullPointerException at getId.
     */
    public TelemetryAuditEvent(TelemetryEventSeverity severity, TelemetryEventType eventType, String data, Instant time) {
        this(null, severity.getId(), eventType.getId(), data, null, null,
                time != null ? time.toEpochMilli() : null);
    }

    /**
     * The same as the previous constructor but with a device id; userId stays null.
     */
    public TelemetryAuditEvent(TelemetryEventSeverity severity, TelemetryEventType eventType, String data, Long deviceId, Instant time) {
        this(null, severity.getId(), eventType.getId(), data, deviceId, null,
                time != null ? time.toEpochMilli() : null);
    }

}
