/*
 * Telemetry severities with explicit ids from 0 to 4. TelemetryAuditEvent stores getId rather than
 * the enum, so changing an id changes the stored value.
 */
package com.ralnerix.smart.heater.database.data;

public enum TelemetryEventSeverity {
    TAMPER(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    CRITICAL(4);

    private final long id;

    TelemetryEventSeverity(long id){
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
