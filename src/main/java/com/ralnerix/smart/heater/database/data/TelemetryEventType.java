/*
 * Telemetry event kinds with explicit numeric ids that TelemetryAuditEvent stores through getId.
 * The ids are not contiguous: 1 and 14 are unused, and then come 101, 1000 and 20001–20007. So
 * ordinal() never equals getId past the first entry, and no lookup from id back to constant exists
 * here. Many failure and warning kinds have a matching _CLEARED constant, but the id gap between a
 * pair is not constant (for example, 2 to 18 and 5 to 19).
 */
package com.ralnerix.smart.heater.database.data;

public enum TelemetryEventType {
    INFO_OVERHEATING(0),
    FAIL_RTC(2),
    INFO_ENERGY_OVER_LIMIT(3),
    INFO_ENERGY_OVER_WARNING(4),
    FAIL_IOTHUB(5),
    FAIL_INPUT(6),
    FAIL_METER(7),
    FAIL_TEMPERATURE(8),
    FAIL_TEMPERATURE2(9),
    FAIL_STORAGE(10),
    WARNING_RSSI_LOW(11),
    WARNING_NETWORK_SLOW(12),
    WARNING_POOR_CONNECTIVITY(13),
    FIRMWARE_UPDATED(15),
    FIRMWARE_UPDATE_FAILED(16),
    FIRMWARE_UPDATE_TAMPERED(17),
    FAIL_RTC_CLEARED(18),
    FAIL_IOTHUB_CLEARED(19),
    FAIL_INPUT_CLEARED(20),
    FAIL_METER_CLEARED(21),
    FAIL_TEMPERATURE_CLEARED(22),
    FAIL_TEMPERATURE2_CLEARED(23),
    FAIL_STORAGE_CLEARED(24),
    WARNING_RSSI_LOW_CLEARED(25),
    WARNING_NETWORK_SLOW_CLEARED(26),
    WARNING_POOR_CONNECTIVITY_CLEARED(27),
    INFO_DEVICE_PAIR_ATTEMPT(28),
    INFO_UNREGISTERED_DEVICE_REQUEST(29),
    INFO_MQTT_CERTIFICATE_ISSUED(30),

    DEVICE_PAIR_FAILED(101),

    GH_SYNC_INFO(20001),
    TOKEN_REFRESH(20002),
    TOKEN_REFRESH_FAILED(20003),
    TOKEN_GRANT(20004),
    TOKEN_GRANT_FAILED(20005),
    HOMEY_LINK_SYNC_INFO(20006),
    HOMEY_LINK_SYNC_INFO_FAILED(20007),

    /**
     * Declared last, yet its id of 1000 lies between 101 and 20001, so declaration order is not id
     * order.
     */
    CONSOLE_LOG_DUMP(1000);

    private final long id;

    TelemetryEventType(long id){
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
