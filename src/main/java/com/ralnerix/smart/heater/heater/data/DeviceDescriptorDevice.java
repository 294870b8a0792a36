/*
 * Bean holding the identity part of a device descriptor, with fields for id, manufacturer,
 * product, reg_state and time. All fields are boxed, so each one can be null when it is absent.
 */
package com.ralnerix.smart.heater.heater.data;

public class DeviceDescriptorDevice {

    private Long id;
    private String manufacturer;
    private String product;
    /**
     * The snake-case accessors getReg_state and setReg_state make bean-based mappers expose this
     * property as reg_state.
     */
    private Integer reg_state;
    /**
     * Boxed Long, so unboxing a missing value into a long throws NullPointerException.
     */
    private Long time;

    public DeviceDescriptorDevice() {
    }

    public Long getId() {
        return id;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProduct() {
        return product;
    }

    public Long getTime() {
        return time;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getReg_state() {
        return reg_state;
    }

    public void setReg_state(Integer reg_state) {
        this.reg_state = reg_state;
    }
}
