/*
 * Two telemetry detail levels with ids 0 and 1.
 */
package com.ralnerix.smart.heater.database.data;

public enum TelemetryLevel {
    BASIC(0),
    EXTENDED(1);

    private final long id;

    TelemetryLevel(long id){
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Takes a raw level number rather than the enum: 1 or any higher value gives true, and 0 or
     * any negative value gives false.
     */
    public static boolean isExtended(long level){
        return level >= EXTENDED.getId();
    }
}
