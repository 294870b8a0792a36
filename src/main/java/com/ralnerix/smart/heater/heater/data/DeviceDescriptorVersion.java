/*
 * Bean holding the version part of a device descriptor, with date, firmware, hardware, sdk and
 * user_bin kept as plain strings. None of these values is parsed or validated here.
 */
package com.ralnerix.smart.heater.heater.data;

public class DeviceDescriptorVersion {
    /**
     * Kept as a String, not a time type, so its format is whatever the source supplied.
     */
    private String date;
    private String firmware;
    private String hardware;
    private String sdk;

    public String getUser_bin() {
        return user_bin;
    }

    public void setUser_bin(String user_bin) {
        this.user_bin = user_bin;
    }

    /**
     * Declared after its accessors but an ordinary instance field, exposed as the property
     * user_bin by getUser_bin and setUser_bin.
     */
    private String user_bin;

    public DeviceDescriptorVersion() {
    }

    public String getHardware() {
        return hardware;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getSdk() {
        return sdk;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
