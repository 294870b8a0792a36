package com.ralnerix.smart.heater.heater.data;

/**
 * What the service hands out when a device is registered: the device's id and the private key it
 * signs with. Both are set only through the constructor.
 */
public class HeaterLoginData {
    private Long id;
    private String privateKey;

    public HeaterLoginData() {
    }

    public HeaterLoginData(Long id, String privateKey) {
        this.id = id;
        this.privateKey = privateKey;
    }

    public Long getId() {
        return id;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
