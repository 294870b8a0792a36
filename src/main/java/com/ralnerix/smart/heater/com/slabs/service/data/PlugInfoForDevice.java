/*
 * Adds a single primitive targetState flag, false unless set, to the shared InfoForDevice fields.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

public class PlugInfoForDevice extends InfoForDevice {
    private boolean targetState;

    public boolean isTargetState() {
        return targetState;
    }

    public void setTargetState(boolean targetState) {
        this.targetState = targetState;
    }
}
