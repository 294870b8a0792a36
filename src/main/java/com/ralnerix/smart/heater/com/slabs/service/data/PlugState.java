/*
 * Deprecated DeviceState subclass adding three primitive flags, targetState, manualModeOn and on,
 * each false until its setter is called.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

/**
 * Kept deprecated together with DeviceState, its superclass.
 */
@Deprecated
public class PlugState extends DeviceState {

    private boolean targetState;
    private boolean manualModeOn;
    private boolean on;

    public boolean isManualModeOn() {
        return manualModeOn;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isTargetState() {
        return targetState;
    }


    public void setManualModeOn(boolean manualModeOn) {
        this.manualModeOn = manualModeOn;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setTargetState(boolean targetState) {
        this.targetState = targetState;
    }
}
