/*
 * Carries a single device id as a primitive long, which stays 0 when the no-argument constructor
 * is used.
 */
package com.ralnerix.smart.heater.heater.data;

public class RegisterDeviceListWifiRequest {
    private long deviceId;

    public RegisterDeviceListWifiRequest() {}

    public RegisterDeviceListWifiRequest(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
