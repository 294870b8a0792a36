/*
 * Numbers the ways a heater can be registered. Its lookup never returns null.
 */
package com.ralnerix.smart.heater.database.data;

public enum RegistrationType {
    UNKNOWN(-1), SMARTCONFIG(0), MANUAL(1), WPS(2), MANUAL_QUICK(3), BLE(4), BLE_PREREGISTERED(5);

    private long id;

    RegistrationType(long id) {
        this.id = id;
    }

    /**
     * Unboxes the id once, then scans the constants. A null id, or an id that matches none such as
     * 9, yields UNKNOWN, as does -1 itself.
     */
    public static RegistrationType getType(Long id) {
        if (id != null) {
            long idx = id;
            for (RegistrationType rt : RegistrationType.values()) {
                if (rt.id == idx) {
                    return rt;
                }
            }
        }
        return UNKNOWN;
    }

    public long getId() {
        return id;
    }
}
