/*
 * Holds a group's cached list of per-day energy points in memory. reset() is empty, so it does not
 * clear the cached list.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;

import java.util.List;

public class GroupLocalData
{
    private List<EnergyPoint> cachedDayEnergies;

    public List<EnergyPoint> getCachedDayEnergies() {
        return cachedDayEnergies;
    }

    public void setCachedDayEnergies(List<EnergyPoint> cachedDayEnergies) {
        this.cachedDayEnergies = cachedDayEnergies;
    }

    public void reset() {
    }
}
