package com.ralnerix.smarthome.heater.utils;

/**
 * Environment the application runs in.
 */
public enum DeviceEnvironment {

    /**
     * Production environment.
     */
    Production(0),
    /**
     * Testing environment.
     */
    Test(1),
    /**
     * Development environment.
     */
    Development(2),
    ;

    /**
     * Numeric code returned by getId. Reordering the constants does not change it.
     */
    private final int id;

    DeviceEnvironment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
