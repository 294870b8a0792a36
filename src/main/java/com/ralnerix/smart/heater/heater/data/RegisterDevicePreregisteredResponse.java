package com.ralnerix.smart.heater.heater.data;

/**
 * The service's answer to a pre-registration: the command to pass on to the device and the
 * password the device is given.
 */
public class RegisterDevicePreregisteredResponse {
    private byte[] command;
    private String pass;

    public RegisterDevicePreregisteredResponse() {
    }


    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
