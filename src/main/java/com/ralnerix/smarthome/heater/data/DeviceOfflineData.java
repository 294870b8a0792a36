/*
 * Holds a device's IP address, hotspot SSID, password and BSSID alongside runtime-only state:
 * fetch and edit timestamps for data, schedules and heating modes, a device descriptor, a firmware
 * list and several connection flags. Only the four strings take part in Jackson serialization;
 * every other field and its accessors carry @JsonIgnore. Accessors store and return values as
 * given, with no checks or copies, so callers keep the fields consistent with each other.
 */
package com.ralnerix.smarthome.heater.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;

import java.util.List;

public class DeviceOfflineData {
    private String ipString;
    private String hotspotSSID;
    private String hotspotPassword;
    private String hotspotBSSID;
    /**
     * The three fetch times and the three edit times below are plain longs that default to 0 until
     * a caller sets them.
     */
    @JsonIgnore
    private long dataTime;
    @JsonIgnore
    private long schedulesTime;
    @JsonIgnore
    private long heatingModesTime;
    @JsonIgnore
    private DeviceDescriptor deviceDescriptor;
    /**
     * The connection flags default to false and never appear in JSON.
     */
    @JsonIgnore
    private boolean isWantToConnect;
    @JsonIgnore
    private boolean isJustPendingHotspot;
    @JsonIgnore
    private boolean isScanned;
    @JsonIgnore
    private long dataEditTime;
    @JsonIgnore
    private long schedulesEditTime;
    @JsonIgnore
    private long heatingModesEditTime;
    /**
     * Both BSSID flags are independent booleans; nothing in this class keeps them consistent with
     * hotspotBSSID.
     */
    @JsonIgnore
    private boolean isUnreliableBSSID;
    @JsonIgnore
    private boolean isCurrentBSSID;

    /**
     * Defaults to null. The setter keeps the caller's list reference, so later changes to that
     * list show through the getter.
     */
    @JsonIgnore
    private List<Firmware> availableFirmwares;

    public String getIpString() {
        return ipString;
    }

    public void setIpString(String ipString) {
        this.ipString = ipString;
    }

    public String getHotspotSSID() {
        return hotspotSSID;
    }

    public void setHotspotSSID(String hotspotSSID) {
        this.hotspotSSID = hotspotSSID;
    }

    public String getHotspotBSSID() {
        return hotspotBSSID;
    }

    public void setHotspotBSSID(String hotspotBSSID) {
        this.hotspotBSSID = hotspotBSSID;
    }

    public String getHotspotPassword() {
        return hotspotPassword;
    }

    public void setHotspotPassword(String hotspotPassword) {
        this.hotspotPassword = hotspotPassword;
    }

    @JsonIgnore
    public long getDataTime() {
        return dataTime;
    }

    @JsonIgnore
    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    @JsonIgnore
    public long getSchedulesTime() {
        return schedulesTime;
    }

    @JsonIgnore
    public void setSchedulesTime(long schedulesTime) {
        this.schedulesTime = schedulesTime;
    }

    @JsonIgnore
    public long getHeatingModesTime() {
        return heatingModesTime;
    }

    @JsonIgnore
    public void setHeatingModesTime(long heatingModesTime) {
        this.heatingModesTime = heatingModesTime;
    }

    @JsonIgnore
    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }

    @JsonIgnore
    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
    }

    @JsonIgnore
    public boolean isWantToConnect() {
        return isWantToConnect;
    }

    /**
     * The accessor names drop the "is" prefix of the field, giving a bean property called
     * wantToConnect. The annotations on both accessors keep it ignored under that name too.
     */
    @JsonIgnore
    public void setWantToConnect(boolean isWantToConnect) {
        this.isWantToConnect = isWantToConnect;
    }

    @JsonIgnore
    public boolean isJustPendingHotspot() {
        return isJustPendingHotspot;
    }

    @JsonIgnore
    public void setJustPendingHotspot(boolean isJustPendingHotspot) {
        this.isJustPendingHotspot = isJustPendingHotspot;
    }

    @JsonIgnore
    public boolean isScanned() {
        return isScanned;
    }

    @JsonIgnore
    public void setScanned(boolean isScanned) {
        this.isScanned = isScanned;
    }

    @JsonIgnore
    public long getDataEditTime() {
        return dataEditTime;
    }

    @JsonIgnore
    public void setDataEditTime(long dataEditTime) {
        this.dataEditTime = dataEditTime;
    }

    @JsonIgnore
    public long getSchedulesEditTime() {
        return schedulesEditTime;
    }

    @JsonIgnore
    public void setSchedulesEditTime(long schedulesEditTime) {
        this.schedulesEditTime = schedulesEditTime;
    }

    @JsonIgnore
    public long getHeatingModesEditTime() {
        return heatingModesEditTime;
    }

    @JsonIgnore
    public void setHeatingModesEditTime(long heatingModesEditTime) {
        this.heatingModesEditTime = heatingModesEditTime;
    }

    @JsonIgnore
    public boolean isUnreliableBSSID() {
        return isUnreliableBSSID;
    }

    @JsonIgnore
    public void setUnreliableBSSID(boolean isUnreliableBSSID) {
        this.isUnreliableBSSID = isUnreliableBSSID;
    }

    @JsonIgnore
    public boolean isCurrentBSSID() {
        return isCurrentBSSID;
    }

    @JsonIgnore
    public void setCurrentBSSID(boolean isCurrentBSSID) {
        this.isCurrentBSSID = isCurrentBSSID;
    }

    @JsonIgnore
    public List<Firmware> getAvailableFirmwares() {
        return availableFirmwares;
    }

    @JsonIgnore
    public void setAvailableFirmwares(List<Firmware> availableFirmwares) {
        this.availableFirmwares = availableFirmwares;
    }
}
