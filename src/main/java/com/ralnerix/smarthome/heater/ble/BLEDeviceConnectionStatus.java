/*
 * Connection states of a BLE device, each with a numeric id. parse caches values() on first use
 * and returns null for an unknown id, such as 7.
 */
package com.ralnerix.smarthome.heater.ble;

public enum BLEDeviceConnectionStatus {
    UNKNOWN(0),
    CAN_CONNECT(1),
    CONNECTING(2),
    DISCOVERING_SERVICES(3),
    CONNECTED(4),
    DISCONNECTING(5);

    private static BLEDeviceConnectionStatus[] allValues;
    private int id;

    private BLEDeviceConnectionStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static BLEDeviceConnectionStatus parse(int id) {
        if (allValues == null) {
            allValues = values();
        }
        for (BLEDeviceConnectionStatus check : allValues) {
            if (check.getId() == id) {
                return check;
            }
        }
        return null;
    }
}
