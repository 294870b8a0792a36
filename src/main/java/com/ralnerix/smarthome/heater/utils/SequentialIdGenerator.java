/*
 * Hands out increasing int ids starting at 1; reset restarts at 1, and resetTo(n) makes the next
 * id n + 1.
 */
package com.ralnerix.smarthome.heater.utils;

public class SequentialIdGenerator {
    private int nextID = 0;

    public int getNextID() {
        return ++nextID;
    }

    public void reset() {
        nextID = 0;
    }

    public void resetTo(int toID) {
        nextID = toID;
    }
}
