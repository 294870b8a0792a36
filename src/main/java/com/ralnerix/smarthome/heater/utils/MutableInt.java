/*
 * Boxes an int in a public field that callers change in place.
 */
package com.ralnerix.smarthome.heater.utils;

public final class MutableInt {

    public int value;

    public MutableInt(int value) {
        this.value = value;
    }
}
