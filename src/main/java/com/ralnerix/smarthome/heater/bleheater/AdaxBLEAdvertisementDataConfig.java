/*
 * Holds the optional values read from one kind of advertisement as boxed fields that each start as
 * null and change only through their own setter. A getter returning null means that value was
 * never set or was set to null, so callers must check before unboxing. No setter checks or derives
 * another field, so any mix of set and unset values can exist at once.
 */
package com.ralnerix.smarthome.heater.bleheater;

import androidx.annotation.Nullable;

import com.ralnerix.smart.heater.database.data.DeviceType;

class AdaxBLEAdvertisementDataConfig extends AdaxBLEAdvertisementData {
    /**
     * The device type and the three version numbers are stored separately, so firmware can be
     * known while either hardware part is still null.
     */
    private Long macId = null;
    private DeviceType deviceType = null;
    private Boolean registered = null;
    private Boolean managedExternally = null;
    private Boolean preregistered = null;
    private Integer fwVersion = null;
    private Integer hwVersionMajor = null;
    private Integer hwVersionMinor = null;
    /**
     * Stored apart from preregistered, so a pre-registration id can be set while that flag is null
     * or false.
     */
    private Long preregId = null;

    @Nullable
    public Long getMacId() {
        return macId;
    }

    public void setMacId(@Nullable Long macId) {
        this.macId = macId;
    }

    @Nullable
    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(@Nullable Boolean registered) {
        this.registered = registered;
    }

    @Nullable
    public Boolean getManagedExternally() {
        return managedExternally;
    }

    public void setManagedExternally(@Nullable Boolean managedExternally) {
        this.managedExternally = managedExternally;
    }

    @Nullable
    public Boolean getPreregistered() {
        return preregistered;
    }

    public void setPreregistered(@Nullable Boolean preregistered) {
        this.preregistered = preregistered;
    }

    @Nullable
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(@Nullable DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Nullable
    public Integer getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(@Nullable Integer fwVersion) {
        this.fwVersion = fwVersion;
    }

    @Nullable
    public Integer getHwVersionMajor() {
        return hwVersionMajor;
    }

    public void setHwVersionMajor(@Nullable Integer hwVersionMajor) {
        this.hwVersionMajor = hwVersionMajor;
    }

    @Nullable
    public Integer getHwVersionMinor() {
        return hwVersionMinor;
    }

    public void setHwVersionMinor(@Nullable Integer hwVersionMinor) {
        this.hwVersionMinor = hwVersionMinor;
    }

    @Nullable
    public Long getPreregId() {
        return preregId;
    }

    public void setPreregId(@Nullable Long preregId) {
        this.preregId = preregId;
    }
}
