/*
 * Maps the NONE, LIMITER and EXCLUSIVE use types to fixed integer ids.
 */
package com.ralnerix.smart.heater.database.data;

public enum AltNTCUseType {
    NONE(0),
    LIMITER(1),
    EXCLUSIVE(2);

    private final int id;

    AltNTCUseType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A null Integer gives false instead of failing on unboxing.
     */
    public boolean isEqual(Integer id) {
        return id != null && this.id == id;
    }
}
