/*
 * Request bean that combines a device's id, type, name and group with the same ssidNo and
 * byte-array wifiPasses found in RegisterDeviceChangeWifiRequest, plus an envNo. Every field has a
 * getter and setter, and the all-arguments constructor fills them in declaration order.
 */
package com.ralnerix.smart.heater.heater.data;

import java.util.List;

public class RegisterDevicePreregisteredRequest {
    /**
     * The numeric fields are primitives, so a value left unset reads as 0 and cannot be told apart
     * from an explicit 0.
     */
    private long deviceId;
    private int deviceTypeId;
    private String name;
    private long groupId;

    /**
     * This ssidNo and wifiPasses pair mirrors the fields of RegisterDeviceChangeWifiRequest, so
     * keep their meaning aligned if either class changes.
     */
    private int ssidNo;
    private List<byte[]> wifiPasses;
    private int envNo;

    public RegisterDevicePreregisteredRequest() {}

    /**
     * Several parameters share a type, such as deviceId and groupId as longs and ssidNo and envNo
     * as ints, so passing them in swapped positions still compiles.
     */
    public RegisterDevicePreregisteredRequest(long deviceId,
                                              int deviceTypeId,
                                              String name,
                                              long groupId,
                                              int ssidNo,
                                              List<byte[]> wifiPasses,
                                              int envNo) {
        this.deviceId = deviceId;
        this.deviceTypeId = deviceTypeId;
        this.name = name;
        this.groupId = groupId;
        this.ssidNo = ssidNo;
        // The list is kept by reference, not copied, so the caller and this request share the same
        // byte arrays.
        this.wifiPasses = wifiPasses;
        this.envNo = envNo;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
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

    public int getEnvNo() {
        return envNo;
    }

    public void setEnvNo(int envNo) {
        this.envNo = envNo;
    }
}
