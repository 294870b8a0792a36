/*
 * Pairs each heater operation condition with a fixed integer code; there is no lookup from code
 * back to constant.
 */
package com.ralnerix.smart.heater.database.data;

public enum HeaterOperationState {
    Normal(0),
    Overheating(1),
    OpenWindow(2),
    HardwareFault(4);

    private int stateCode;
    HeaterOperationState(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
