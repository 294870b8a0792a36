/*
 * Bean carrying currTemp, targTemp, energ and pow readings as nullable Integers with plain
 * accessors.
 */
package com.ralnerix.smart.heater.heater.data;

public class DeviceStatus {
    /**
     * Boxed Integer, so a missing reading stays null, and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer currTemp;
    private Integer targTemp;
    private Integer energ;
    private Integer pow;

    public Integer getCurrTemp() {
        return currTemp;
    }


    public void setCurrTemp(Integer currTemp) {
        this.currTemp = currTemp;
    }

    public Integer getTargTemp() {
        return targTemp;
    }

    public void setTargTemp(Integer targTemp) {
        this.targTemp = targTemp;
    }

    public Integer getEnerg() {
        return energ;
    }

    public void setEnerg(Integer energ) {
        this.energ = energ;
    }

    public Integer getPow() {
        return pow;
    }

    public void setPow(Integer pow) {
        this.pow = pow;
    }
}
