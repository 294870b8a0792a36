/*
 * Caches per-device values: an IP address, a hotspot password, a device descriptor, a firmware
 * list, an updatable flag and a BSSID. reset returns all of them to null or false except the
 * hotspot password.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;

import java.util.List;

public class DeviceOnlineLocalData {
    private String cachedIp;
    private String hotspotPassword;
    private DeviceDescriptor deviceDescriptor;
    private List<Firmware> availableFirmwares;
    /**
     * Defaults to false, and reset puts it back to false.
     */
    private boolean isIndicateUpdatable;

    private String oldFirmwareHotspotBSSID;

    /**
     * hotspotPassword is left out here, so it survives a reset while every other field is cleared.
     */
    public void reset() {
        cachedIp = null;
        deviceDescriptor = null;
        availableFirmwares = null;
        isIndicateUpdatable = false;
        oldFirmwareHotspotBSSID = null;
    }

    public String getCachedIp() {
        return cachedIp;
    }

    public void setCachedIp(String cachedIp) {
        this.cachedIp = cachedIp;
    }

    public String getHotspotPassword() {
        return hotspotPassword;
    }

    public void setHotspotPassword(String hotspotPassword) {
        this.hotspotPassword = hotspotPassword;
    }

    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }

    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
    }

    public List<Firmware> getAvailableFirmwares() {
        return availableFirmwares;
    }

    public void setAvailableFirmwares(List<Firmware> availableFirmwares) {
        this.availableFirmwares = availableFirmwares;
    }

    public boolean isIndicateUpdatable() {
        return isIndicateUpdatable;
    }

    public void setIndicateUpdatable(boolean indicateUpdatable) {
        isIndicateUpdatable = indicateUpdatable;
    }

    public String getOldFirmwareHotspotBSSID() {
        return oldFirmwareHotspotBSSID;
    }

    /**
     * The value is stored unchanged under oldFirmwareHotspotBSSID, whatever the parameter's longer
     * name.
     */
    public void setOldFirmwareHotspotBSSID(String oldFirmwareHotspotBSSID_forUpdate) {
        this.oldFirmwareHotspotBSSID = oldFirmwareHotspotBSSID_forUpdate;
    }
}
