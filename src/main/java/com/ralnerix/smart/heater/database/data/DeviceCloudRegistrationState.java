/*
 * Lists the cloud registration states of a device, each paired with a fixed integer id that getId
 * exposes.
 */
package com.ralnerix.smart.heater.database.data;

public enum DeviceCloudRegistrationState {
    NOT_REGISTERED(0),
    REGISTERED(1),
    FAILING(2),
    UNREGISTERED(3);

    private int id;

    DeviceCloudRegistrationState(int id)
    {
        this.id = id;


    }

    public int getId() {
        return id;
    }
}
