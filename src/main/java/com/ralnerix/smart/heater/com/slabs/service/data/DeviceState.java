/*
 * Deprecated mutable bean holding a device's id, name, numeric type and local address and password
 * through plain getters and setters; PlugState extends it with switch flags.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

/**
 * Marked deprecated, so new code that uses it draws a compiler warning; PlugState is deprecated
 * along with it.
 */
@Deprecated
public class DeviceState {
    private long id;
    private String localAddress;
    private String localPassword;
    private String name;
    private long type;
    public long getId() {
        return id;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public String getName() {
        return name;
    }

    public long getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The value is stored as given; nothing here checks its format.
     */
    public void setLocalAddress(String ip) {
        this.localAddress = ip;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(long type) {
        this.type = type;
    }
}
