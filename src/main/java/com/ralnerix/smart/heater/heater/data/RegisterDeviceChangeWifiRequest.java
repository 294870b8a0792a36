/*
 * Request bean carrying a device id, an ssidNo and a list of raw byte-array Wi-Fi passwords, with
 * plain accessors.
 */
package com.ralnerix.smart.heater.heater.data;

import java.util.List;

public class RegisterDeviceChangeWifiRequest {
    /**
     * deviceId and ssidNo are primitives, so both read as 0 when the no-argument constructor is
     * used and no setter is called.
     */
    private long deviceId;
    private int ssidNo;
    /**
     * The list and its byte arrays are stored and returned by reference. Since byte[] uses
     * identity equals, comparing two lists compares array references, not their contents.
     */
    private List<byte[]> wifiPasses;

    public RegisterDeviceChangeWifiRequest() {}

    public RegisterDeviceChangeWifiRequest(long deviceId,
                                           int ssidNo,
                                           List<byte[]> wifiPasses) {
        this.deviceId = deviceId;
        this.ssidNo = ssidNo;
        this.wifiPasses = wifiPasses;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public int getSsidNo() {
        return ssidNo;
    }

    public void setSsidNo(int ssidNo) {
        this.ssidNo = ssidNo;
    }

    public List<byte[]> getWifiPasses() {
        return wifiPasses;
    }

    public void setWifiPasses(List<byte[]> wifiPasses) {
        this.wifiPasses = wifiPasses;
    }
}
