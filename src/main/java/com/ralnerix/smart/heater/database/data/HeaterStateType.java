/*
 * Maps heater registration states to integer ids, with comparison and lookup that accept a null
 * Integer.
 */
package com.ralnerix.smart.heater.database.data;

public enum HeaterStateType {
    Confirmed(1),
    Registered(0),
    ManagedExternally(2),
    FactoryPreregsterPending(-2),
    FactoryPreregistered(-1);

    private final int id;

    HeaterStateType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns false for null, so a missing state never matches any constant.
     */
    public boolean isEqual(Integer x) {
        if (x == null) {
            return false;
        }
        return id == x;
    }

    /**
     * Scans the constants in order. It returns null both for a null id and for an id that matches
     * none, such as 3.
     */
    public static HeaterStateType fromId(Integer id) {
        if (id == null) {
            return null;
        }
        for (HeaterStateType x : values()) {
            if (x.getId() == id) {
                return x;
            }
        }
        return null;
    }
}
