package com.ralnerix.smarthome.heater.data;

/**
 * Simple representation of one energy value with the respective outside temperature
 */

public class EnergyPoint {
    /**
     * Both values are boxed and may be null, so check them before unboxing.
     */
    Long energy;
    Integer outsideTemp;

    public EnergyPoint(Long energy, Integer outsideTemp) {
        this.energy = energy;
        this.outsideTemp = outsideTemp;
    }

    public Long getEnergy() {
        return energy;
    }

    public Integer getOutsideTemp() {
        return outsideTemp;
    }
}
