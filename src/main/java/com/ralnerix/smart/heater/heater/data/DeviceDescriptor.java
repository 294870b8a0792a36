/*
 * Mutable bean grouping a device's identity block and version block, with a no-argument
 * constructor and setters so a mapper can fill it.
 */
package com.ralnerix.smart.heater.heater.data;

public class DeviceDescriptor {
    private DeviceDescriptorDevice device;
    private DeviceDescriptorVersion version;

    /**
     * Both fields start null, so callers must check them before reading nested values.
     */
    public DeviceDescriptor() {
    }

    public DeviceDescriptorDevice getDevice() {
        return device;
    }

    public DeviceDescriptorVersion getVersion() {
        return version;
    }

    public void setDevice(DeviceDescriptorDevice device) {
        this.device = device;
    }

    public void setVersion(DeviceDescriptorVersion version) {
        this.version = version;
    }
}
