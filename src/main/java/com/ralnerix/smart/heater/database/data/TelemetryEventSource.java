/*
 * Origins of a telemetry event, each with a fixed numeric id from 0 to 2.
 */
package com.ralnerix.smart.heater.database.data;

public enum TelemetryEventSource {
    DEVICE(0),
    APP(1),
    SERVICE(2);


    private final long id;

    TelemetryEventSource(long id){
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
