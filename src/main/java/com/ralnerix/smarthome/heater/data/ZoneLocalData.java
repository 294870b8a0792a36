/*
 * Caches per-zone data held on the client beside the zone entity: day energy points, the heating
 * mode list, three times that ZoneWrapper compares to judge whether that list is current, and the
 * monitoring edit data. All fields start null or 0.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;

import java.util.List;

public class ZoneLocalData {

    private List<EnergyPoint> cachedDayEnergies;

    private List<HeatingModeWrapper> cachedModes;
    /**
     * ZoneWrapper treats 0 as never requested and treats any modesEditTime later than this value
     * as a stale cache.
     */
    private long modesRequestTime;
    private long modesEditTime;

    /**
     * The cached modes count as valid only when this is not earlier than modesRequestTime.
     */
    private long modeRequestResultTime;

    private ZoneEditData monitoringEditData;

    public ZoneLocalData() {
    }

    public void reset() {
    }

    public List<EnergyPoint> getCachedDayEnergies() {
        return cachedDayEnergies;
    }

    public void setCachedDayEnergies(List<EnergyPoint> cachedDayEnergies) {
        this.cachedDayEnergies = cachedDayEnergies;
    }

    public List<HeatingModeWrapper> getCachedModes() {
        return cachedModes;
    }

    public void setCachedModes(List<HeatingModeWrapper> cachedModes) {
        this.cachedModes = cachedModes;
    }

    public void setModesRequestTime(long modesRequestTime) {
        this.modesRequestTime = modesRequestTime;
    }

    public void setModesEditTime(long modesEditTime) {
        this.modesEditTime = modesEditTime;
    }

    public long getModesRequestTime() {
        return modesRequestTime;
    }

    public long getModesEditTime() {
        return modesEditTime;
    }

    public long getModeRequestResultTime() {
        return modeRequestResultTime;
    }

    public void setModeRequestResultTime(long modeRequestResultTime) {
        this.modeRequestResultTime = modeRequestResultTime;
    }

    public ZoneEditData getMonitoringEditData() {
        return monitoringEditData;
    }

    public void setMonitoringEditData(ZoneEditData monitoringEditData) {
        this.monitoringEditData = monitoringEditData;
    }
}
