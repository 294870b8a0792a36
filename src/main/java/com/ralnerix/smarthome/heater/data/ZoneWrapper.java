/*
 * Wraps a Zone entity with its ZoneLocalData and derives from them the schedule in effect and
 * whether the cached heating modes are current.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.Zone;

public class ZoneWrapper extends EntityWrapper<Zone> {

    private ZoneLocalData localData;

    public ZoneWrapper(Zone entity) {
        super(entity);
    }

    public ZoneLocalData getLocalData() {
        return localData;
    }

    public void setLocalData(ZoneLocalData localData) {
        this.localData = localData;
    }


    public Long getTrueCurrentScheduleEntityId() {
        Zone zone = getEntity();
        if (zone != null) {
            // Manual zones yield the heating mode schedule id, other zones the schedule id.
            return !zone.isManualSchedule() ? zone.getScheduleId() : zone.getHeatingModeScheduleId();
        }
        return null;
    }

    /**
     * Local data must be set; a request at 100 followed by an edit at 120 counts as stale.
     */
    private boolean isModesNeedUpdate() {
        long requestTime = getLocalData().getModesRequestTime();
        return getLocalData().getCachedModes() == null
                || requestTime == 0
                || getLocalData().getModesEditTime() > requestTime;
    }

    public boolean isCachedModesValid() {
        // A result time of 90 against a request at 100 means the answer predates the request.
        return !isModesNeedUpdate()
                && getLocalData().getModesRequestTime() <= getLocalData().getModeRequestResultTime();
    }


}
