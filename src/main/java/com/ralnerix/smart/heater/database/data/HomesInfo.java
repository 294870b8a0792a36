package com.ralnerix.smart.heater.database.data;

import java.util.List;

/**
 * The zones, devices and homes of the logged-in user in one answer, with the ids of the
 * integrations enabled for the user.
 */
public class HomesInfo {
    private List<Zone> zones;
    private List<HeaterInfo> devices;
    private List<UserGroup> userGroups;
    private List<Long> enabledIntegrations;

    public List<Zone> getZones() {
        return zones;
    }

    public void setZones(List<Zone> zones) {
        this.zones = zones;
    }

    public List<HeaterInfo> getDevices() {
        return devices;
    }

    public void setDevices(List<HeaterInfo> devices) {
        this.devices = devices;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    public List<Long> getEnabledIntegrations() {
        return enabledIntegrations;
    }

    public void setEnabledIntegrations(List<Long> enabledIntegrations) {
        this.enabledIntegrations = enabledIntegrations;
    }
}
