/*
 * Mutable bean for one energy sample: energy and saved energy, a day number, a validTill value and
 * a deprecated outside temperature, all boxed so each may be null.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

public class EnergyPoint {
    private Long energy;
    private Long savedEnergy;
    /**
     * Deprecated, but the five-argument constructor still fills it.
     */
    @Deprecated
    private Integer outsideTemp;
    private Integer epochDay;
    private Long validTill;

    public EnergyPoint() {
    }

    /**
     * Arguments map to fields in declaration order; for example new EnergyPoint(5L, 2L, null,
     * 19000, 123L) sets energy 5 and savedEnergy 2, leaves outsideTemp null, and sets epochDay
     * 19000 and validTill 123.
     */
    public EnergyPoint(Long energy, Long savedEnergy, Integer outsideTemp, Integer epochDay, Long validTill) {
        this.energy = energy;
        this.savedEnergy = savedEnergy;
        this.outsideTemp = outsideTemp;
        this.epochDay = epochDay;
        this.validTill = validTill;
    }

    public Long getEnergy() {
        return energy;
    }

    public void setEnergy(Long energy) {
        this.energy = energy;
    }

    public Long getSavedEnergy() {
        return savedEnergy;
    }

    public void setSavedEnergy(Long savedEnergy) {
        this.savedEnergy = savedEnergy;
    }

    @Deprecated
    public Integer getOutsideTemp() {
        return outsideTemp;
    }

    @Deprecated
    public void setOutsideTemp(Integer outsideTemp) {
        this.outsideTemp = outsideTemp;
    }

    public Integer getEpochDay() {
        return epochDay;
    }

    public void setEpochDay(Integer epochDay) {
        this.epochDay = epochDay;
    }

    public Long getValidTill() {
        return validTill;
    }

    public void setValidTill(Long validTill) {
        this.validTill = validTill;
    }
}
