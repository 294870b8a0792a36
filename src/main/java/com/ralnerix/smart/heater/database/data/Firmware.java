/*
 * Holds one firmware image's listing fields behind plain getters and setters. AdaxDeviceUtils and
 * the firmware upgrade screen read these fields to pick a fitting image and write it to a device.
 */
package com.ralnerix.smart.heater.database.data;

import java.sql.Timestamp;

/**
 * A firmware image as the service lists it. data holds the binary itself and may be left out of a
 * listing; sha512 and signature let the device check it.
 */
public class Firmware implements Entity {
    /**
     * A negative id marks a firmware kept in the app, which the upgrade screen loads through
     * getLocalCompleteFirmware instead of fetching it from the cloud.
     */
    private Long id;
    private String version;
    /**
     * Must equal the device's reported hardware version exactly, by equals, for the image to fit
     * in isHardwareCompatible.
     */
    private String hardwareVersion;
    private String hash;
    private byte[] sha512;
    private String signature;
    /**
     * Only an explicit false excludes the image in getBestABFirmwares, so null counts as
     * available.
     */
    private Boolean available;
    private Timestamp createTimeStamp;
    /**
     * When this is null, the upgrade screen fetches the complete firmware by id before a direct
     * upgrade.
     */
    private byte[] data;
    /**
     * Slot DB id: 2 marks a second-slot image, and getBestABFirmwares treats 1, null or any other
     * value as the first slot.
     */
    private Integer type;
    /**
     * A DeviceType id, resolved through DeviceType.getType, which must equal the device's own
     * known type.
     */
    private Long deviceType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public byte[] getSha512() {
        return sha512;
    }

    public void setSha512(byte[] sha512) {
        this.sha512 = sha512;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Timestamp getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(Timestamp createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Long deviceType) {
        this.deviceType = deviceType;
    }
}
